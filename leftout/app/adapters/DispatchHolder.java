// Lines moved out of src/main/java/app/adapters/DispatchHolder.java: the library roles that no app
// code constructs: kind 0 (androidx AtomicFile), 2 (OkHttp exchange source and sink), 5 (a range),
// 9 (ViewPager insets), 10 (ExoPlayer extension extractor loader), 16 (Glide GroupedLinkedMap),
// 17, 19 (Glide SafeKeyGenerator), 21, 22 and the default Context kind (ExoPlayer renderers
// factory), 23 (emoji2 EditText helper), 27 (ExoPlayer async codec adapter factory), 29
// (WorkManager operation), the ExoPlayer media source events, the ExtendedFloatingActionButton
// size spec, the Crashlytics report sender, the Crashlytics analytics listener, the font and emoji
// span callbacks, and the interfaces and imports they used. (onResult(HomeOffer) is renamed
// onSuccess in place, the name app.billing2.ResultListener declares.) Not compiled.

import app.base2.ExceptionLogger;
import app.glue.MediaPeriodId;
import app.glue.ErrorEventRunnable;
import app.glue.Callback;
import app.glue.LoadEventInfo;
import app.glue.MediaLoadData;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaCodec;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Trace;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.lifecycle.d0_2;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import app.playback.PlayerHolder;
import app.billing2.OfferHelper;
import org.apache.commons.lang3.function.x0_2;
import app.media.LoadEventRunnable;
import app.media.PlaybackRenderer;
import app.media.RendererListener;
import app.media.SourceHolder;
import app.insets.ViewCompat;
import app.insets.OnApplyWindowInsetsListener;
import app.insets.WindowInsetsCompat;
import app.audio.AudioRenderer;
import app.audio.RendererFactory;
import app.factory.ContextFactory;
import app.factory.OperationState;
import app.stream.Source;
import app.stream.StreamSink;
import app.stream.StreamSource;
import app.measure.SizeSpec;
import app.emoji.EmojiRasterizer;
import app.emoji.Font;
import app.emoji.GlyphSpan;
import app.emoji.SpanCallback;
import app.codec.CodecAdapter;
import app.codec.CodecConfig;
import app.codec.DecoderCallback;
import app.codec.ThreadedCodecAdapter;
import app.callbacks.ConnectionCallback;
import app.operation.FailureState;
import app.operation.ListenableCallback;
import app.operation.SuccessState;
import app.pool.Key;
import app.pool.LinkedEntry;
import app.cache.SizedCache;
import app.pools.Pools;
import app.factories.DigesterFactory;
import app.shared.CompositeHelper;
import app.digest.PoolableDigest;
import app.keys.CacheKey;
import app.hex.HexUtil;
import app.text.StringHelper;
import app.storage.AtomicFile;
import app.codecs.AsyncCodecAdapter;
import app.codecs.ThreadSupplier;
import app.video.VideoRenderer;
import app.audiosink.SinkBuilder;
import app.processing.SoundProcessor;
import app.subtitles.TextRenderer;
import app.metadata.MetadataRenderer;
import app.motion.MotionRenderer;
import app.images.ImageDecoderFactory;
import app.images.ImageRenderer;
import app.extractor.Extractor;
import app.executors.Dispatcher;
import app.tracks.Mp4Track;
import app.actions.ActionTask;
import app.fonts.FontResult;
import app.analytics.AnalyticsEventReceiver;
import app.ranges.Bound;
import app.compat.CompatDelegate;
import app.textinput.InputEditableFactory;
import app.textinput.InputWatcher;
import app.sockets.SocketSink;
import app.sockets.SocketSource;
import app.connections.SocketConnection;
import app.events.IndexedRunnable;
import app.wrapper.TaggedWrapper;
import app.support.CollectionArbiter;
import app.support.CompositeAdapter;
import app.support.ReportFileFilter;
import app.filestore.ReportManager;
import app.filestore.ReportStore;
import app.mime.MimeUtil;

public class DispatchHolder implements Source, ResultListener, OnApplyWindowInsetsListener, SuccessContinuation, Callback, SizeSpec, SpanCallback, ResultCallback, DecoderCallback, ConnectionCallback, ListenableCallback {

    /**
     * For kind 16, first is the head node of a circular list and second maps each key to its node.
     * Kind 19 pairs a 1000-entry key cache with a pool of up to 10 digesters. Any kind without its
     * own case gets two counters.
     */
    public DispatchHolder(byte marker, int kind) {
        this.kind = kind;
        switch (kind) {
            case 16:
                first = new LinkedEntry(null);
                second = new HashMap();
                break;
            case 19:
                first = new SizedCache(1000L);
                second = Pools.threadSafe(10, new DigesterFactory());
                break;
            case 29:
                first = new d0_2();
                second = new androidx.work.impl.utils.futures.b_2();
                // Reported right away, so the state holder has a value before any real update
                // arrives.
                this.onWorkStateChanged(ListenableCallback.IN_PROGRESS);
                break;
            default:
                first = new AtomicInteger();
                second = new AtomicInteger();
                break;
        }
    }

    // AtomicFile
    public DispatchHolder(File baseFile) {
        kind = 0;
        first = baseFile;
        // The backup sits next to the base file with ".bak" appended, e.g. "data.xml" becomes
        // "data.xml.bak".
        second = new File(baseFile.getPath() + ".bak");
    }

    public DispatchHolder(int trackType) {
        kind = 27;
        // first supplies the callback thread for every codec. second supplies the queueing thread,
        // used only on the threaded enqueuer path in createAdapter.
        ThreadSupplier callbackThreads = new ThreadSupplier(trackType, 2);
        ThreadSupplier queueingThreads = new ThreadSupplier(trackType, 3);
        first = callbackThreads;
        second = queueingThreads;
    }

    public DispatchHolder(Context context, int kind) {
        this.kind = kind;
        switch (kind) {
            case 21:
                first = context;
                break;
            case 22:
                first = new ArrayList();
                second = context.getApplicationContext();
                break;
            default:
                first = context;
                second = new ContextFactory(context);
                break;
        }
    }

    public DispatchHolder(com.google.android.material.internal.a_2 exchange) {
        kind = 2;
        SocketConnection connection;
        // Source and sink wrap the two streams of the same connection. -1L is passed for both
        // alike.
        first = new SocketSource(exchange, (connection = (SocketConnection) exchange.e).streams().source(), -1L, true);
        second = new SocketSink(exchange, connection.streams().sink(), -1L, true);
    }

    public DispatchHolder(EditText editText) {
        kind = 23;
        first = editText;
        InputWatcher watcher = new InputWatcher(editText);
        second = watcher;
        editText.addTextChangedListener(watcher);
        // Double-checked creation, so only one factory is ever built. It is published only after
        // the optional class lookup has run, whether or not the lookup succeeded.
        if (InputEditableFactory.instance == null) {
            Object lock = InputEditableFactory.LOCK;
            synchronized (lock) {
                if (InputEditableFactory.instance == null) {
                    InputEditableFactory factory = new InputEditableFactory();
                    try {
                        InputEditableFactory.changeWatcherClass = Class.forName("android.text.DynamicLayout$ChangeWatcher", false,
                                InputEditableFactory.class.getClassLoader());
                    } catch (Throwable ignored) {
                        // The watcher class is optional.
                    }
                    InputEditableFactory.instance = factory;
                }
            }
        }
        // Every EditText gets the shared factory, including when another thread created it.
        editText.setEditableFactory(InputEditableFactory.instance);
    }

    public DispatchHolder(CompatDelegate delegate) {
        this.kind = 17;
        this.second = delegate;
    }

    public DispatchHolder(ViewPager pager) {
        this.kind = 9;
        this.second = pager;
        first = new Rect();
    }

    public DispatchHolder(x0_2 bridge) {
        this.kind = 10;
        first = bridge;
        second = new AtomicBoolean(false);
    }

    public DispatchHolder(Bound start, Bound end) {
        kind = 5;
        // Equal bounds are accepted. Only a start above the end throws.
        if (!(start.value <= end.value)) {
            throw new IllegalArgumentException();
        }
        this.first = start;
        this.second = end;
    }

    /**
     * A new key is linked just before the head, at the tail, which is the end
     * removeOldestGroupItem drains first. Values for a key pile up in insertion order.
     */
    public void addToGroup(Key key, Object value) {
        @SuppressWarnings("unchecked")
        HashMap<Key, LinkedEntry> m = (HashMap<Key, LinkedEntry>) this.second;
        LinkedEntry entry = m.get(key);
        if (entry == null) {
            entry = new LinkedEntry(key);
            // make it the tail of the list
            entry.prev = entry;
            LinkedEntry head = (LinkedEntry) this.first;
            entry.prev = head.prev;
            entry.next = head;
            head.prev = entry;
            // This must run after entry.prev is set to the old tail, or the old tail would keep
            // pointing at the head.
            entry.prev.next = entry;

            m.put(key, entry);
        } else {
            // An equal key is already stored in the map, so the key passed in is handed to offer()
            // and not kept.
            key.offer();
        }
        if (entry.values == null) {
            entry.values = new ArrayList<>();
        }
        entry.values.add(value);
    }

    /**
     * Walks from the tail towards the head and takes the last value of the first entry that still
     * has one. Empty entries met on the way are unlinked and dropped from the map. Returns null
     * once every entry is empty.
     */
    public Object removeOldestGroupItem() {
        LinkedEntry head = (LinkedEntry) this.first;
        LinkedEntry entry = head.prev;
        while (!entry.equals(head)) {
            Object entryKey = entry.key;
            Object item = null;
            int size = entry.values != null ? entry.values.size() : 0;
            if (size > 0) {
                item = entry.values.remove(size - 1);
            }
            if (item != null) {
                return item;
            }
            // unlink the empty entry
            LinkedEntry prev = entry.prev;
            prev.next = entry.next;
            entry.next.prev = prev;

            ((HashMap) second).remove(entryKey);

            ((Key) entryKey).offer();
            // Unlinking changed only the neighbours' links, so entry.prev still leads to the next
            // node to check.
            entry = entry.prev;
        }
        return null;
    }

    /**
     * Moves the key's entry to the front and returns its most recently added value, or null. The
     * entry stays linked even when empty. It is removed only by removeOldestGroupItem.
     */
    public Object pollGroupItem(Key key) {
        @SuppressWarnings("unchecked")
        HashMap<Key, LinkedEntry> m = (HashMap<Key, LinkedEntry>) this.second;
        LinkedEntry entry = m.get(key);
        if (entry == null) {
            entry = new LinkedEntry(key);
            m.put(key, entry);
        } else {
            key.offer();
        }

        // unlink
        LinkedEntry prev = entry.prev;
        prev.next = entry.next;
        entry.next.prev = prev;

        // move to the head
        LinkedEntry head = (LinkedEntry) this.first;
        entry.prev = head;
        entry.next = head.next;
        entry.next.prev = entry;
        entry.prev.next = entry;

        int size = entry.values != null ? entry.values.size() : 0;
        if (size > 0) {
            return entry.values.remove(size - 1);
        }
        return null;
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 16: {
                StringBuilder sb = new StringBuilder();
                // Output looks like "GroupedLinkedMap( {a:2}, {b:0} )", listed from head to tail
                // with value counts.
                sb.append("GroupedLinkedMap( ");
                boolean useful = false;
                LinkedEntry head = (LinkedEntry) this.first;
                for (LinkedEntry current = head.next; !current.equals(head); current = current.next) {
                    useful = true;
                    sb.append('{');
                    sb.append(current.key);
                    sb.append(':');
                    sb.append(current.values != null ? current.values.size() : 0);
                    sb.append("}, ");
                }
                if (useful) {
                    // Drops the trailing ", " after the last entry. With no entries the result is
                    // "GroupedLinkedMap(  )".
                    sb.delete(sb.length() - 2, sb.length());
                }
                sb.append(" )");
                return sb.toString();
            }
        }
        return super.toString();
    }

    public AtomicFile openAtomicOutputStream() throws IOException {
        File backupName = (File) second;
        File base = (File) first;
        // The primary file exists, it's our latest version
        if (base.exists()) {
            // The backup file has NOT been created yet, create it now
            if (!backupName.exists()) {
                // A failed rename only logs a warning. Writing still goes ahead on the base file.
                if (!base.renameTo(backupName)) {
                    ExceptionLogger.warn("AtomicFile", "Couldn't rename file " + base + " to backup file " + backupName);
                }
            }
            // A backup exists already, so the primary file is dropped
            else {
                base.delete();
            }
        }
        try {
            return new AtomicFile(base, 1);
        } catch (FileNotFoundException notfoundutility) {

            // Probably because of missing folder - attempt to recreate
            File parent = base.getParentFile();
            if (parent != null) {
                // mkdirs() is false when the folder already existed. The original exception is
                // then rethrown below without a retry.
                if (parent.mkdirs()) {
                    // Try again after recreating folder
                    try {
                        return new AtomicFile(base, 1);
                    } catch (FileNotFoundException ex) {
                        throw new IOException(StringHelper.withPrefix(base, "Couldn't create "), ex);
                    }
                }
            }
            throw new IOException(StringHelper.withPrefix(base, "Couldn't create "), notfoundutility);
        }
    }

    @Override
    public void onUpstreamDiscarded(int windowIndex, MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        // A null result means the period does not belong to this holder's source, and the event is
        // dropped.
        Pair<Integer, MediaPeriodId> outerEventInfo = resolveMediaPeriod(windowIndex, mediaPeriodId);
        if (outerEventInfo == null) {
            return;
        }

        // Not delivered inline: the event is posted to the player's handler and runs on its
        // thread.
        PlayerHolder player = (PlayerHolder) this.second;
        ((PlaybackHandler) player.handler).post(new IndexedRunnable(
                this,
                outerEventInfo,
                mediaLoadData,
                17));
    }

    @Override
    public void onLoadStarted(int windowIndex, MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Pair<Integer, MediaPeriodId> outerEventInfo = resolveMediaPeriod(windowIndex, mediaPeriodId);
        if (outerEventInfo == null) {
            return;
        }

        PlayerHolder player = (PlayerHolder) this.second;
        ((PlaybackHandler) player.handler).post(new LoadEventRunnable(
                this,
                outerEventInfo,
                loadEventInfo,
                mediaLoadData,
                2));
    }

    @Override
    public void onLoadCompleted(int windowIndex, MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Pair<Integer, MediaPeriodId> outerEventInfo = resolveMediaPeriod(windowIndex, mediaPeriodId);
        if (outerEventInfo == null) {
            return;
        }

        PlayerHolder player = (PlayerHolder) this.second;
        ((PlaybackHandler) player.handler).post(new LoadEventRunnable(
                this,
                outerEventInfo,
                loadEventInfo,
                mediaLoadData,
                0));
    }

    @Override
    public void onLoadCanceled(int windowIndex, MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Pair<Integer, MediaPeriodId> outerEventInfo = resolveMediaPeriod(windowIndex, mediaPeriodId);
        if (outerEventInfo == null) {
            return;
        }

        PlayerHolder player = (PlayerHolder) this.second;
        ((PlaybackHandler) player.handler).post(new LoadEventRunnable(
                this,
                outerEventInfo,
                loadEventInfo,
                mediaLoadData,
                1));
    }

    @Override
    public void onLoadError(int windowIndex, MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        Pair<Integer, MediaPeriodId> outerEventInfo = resolveMediaPeriod(windowIndex, mediaPeriodId);
        if (outerEventInfo == null) {
            return;
        }

        PlayerHolder player = (PlayerHolder) this.second;
        ((PlaybackHandler) player.handler).post(new ErrorEventRunnable(
                this,
                outerEventInfo,
                loadEventInfo,
                mediaLoadData,
                error,
                wasCanceled,
                3));
    }

    /**
     * Matches on windowSequenceNumber only. The period uid is wrapped together with the holder's
     * uid. The window index is shifted by windowOffset, e.g. window 2 with offset 3 becomes 5. A
     * null mediaPeriodId is passed through as a null period, not rejected.
     */
    public Pair<Integer, MediaPeriodId> resolveMediaPeriod(int windowIndex, MediaPeriodId mediaPeriodId) {
        SourceHolder holder = (SourceHolder) this.first;
        MediaPeriodId eventResolvedMediaPeriod = null;
        if (mediaPeriodId != null) {
            for (int i = 0; i < holder.periodIds.size(); i++) {
                MediaPeriodId activePeriodId = (MediaPeriodId) holder.periodIds.get(i);
                if (activePeriodId.windowSequenceNumber == mediaPeriodId.windowSequenceNumber) {
                    Object periodUid = Pair.create(holder.uid, mediaPeriodId.periodUid);
                    eventResolvedMediaPeriod = mediaPeriodId.copyWithPeriodUid(periodUid);
                    break;
                }
            }
            if (eventResolvedMediaPeriod == null) {
                return null; // Media period not found.
            }
        }
        return Pair.create(windowIndex + holder.windowOffset, eventResolvedMediaPeriod);
    }

    @Override
    public StreamSink sink() {
        return (SocketSink) second;
    }

    @Override
    public StreamSource source() {
        return (SocketSource) first;
    }

    @Override
    public int getPaddingEnd() {
        return ((ExtendedFloatingActionButton) second).d0;
    }

    @Override
    public int getPaddingStart() {
        return ((ExtendedFloatingActionButton) second).c0;
    }

    /**
     * k0 of -1 (MATCH_PARENT) fills the parent minus its padding and the button's margins. For
     * example, a parent of 200 with padding 8+8 and margins 4+4 gives 176. A parent that is not a
     * View, or that wraps its content, falls back to the measured height.
     */
    @Override
    public int getHeight() {
        View target = (ExtendedFloatingActionButton) ((CompositeAdapter) first).target;
        ExtendedFloatingActionButton button = (ExtendedFloatingActionButton) this.second;
        int height = button.k0;
        if (height == -1) {
            if (!(button.getParent() instanceof View)) {
                return target.getMeasuredHeight();
            }
            View parent = (View) button.getParent();
            ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
            if (layoutParams != null && layoutParams.height == -2) {
                return target.getMeasuredHeight();
            }
            int paddingTop = parent.getPaddingTop();
            int verticalPadding = parent.getPaddingBottom() + paddingTop;
            ViewGroup.MarginLayoutParams marginParams;
            int margins;
            if (button.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                    && (marginParams = (ViewGroup.MarginLayoutParams) button.getLayoutParams()) != null) {
                margins = marginParams.topMargin + marginParams.bottomMargin;
            } else {
                margins = 0;
            }
            return parent.getHeight() - margins - verticalPadding;
        }
        // 0 and -2 (WRAP_CONTENT) use the measured height. Any other value is taken as a fixed
        // height.
        if (height != 0 && height != -2) {
            return height;
        }
        return target.getMeasuredHeight();
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        int height = ((ExtendedFloatingActionButton) second).k0;
        // Width always fills the parent. A height of 0 becomes WRAP_CONTENT; any other k0 is used
        // as is.
        return new ViewGroup.LayoutParams(-1, height == 0 ? -2 : height);
    }

    /**
     * Same rule as getHeight, applied to width with left and right padding and margins.
     */
    @Override
    public int getWidth() {
        CompositeAdapter adapter = (CompositeAdapter) first;
        View button = (ExtendedFloatingActionButton) this.second;
        if (!(button.getParent() instanceof View)) {
            return adapter.getWidth();
        }
        View parent = (View) button.getParent();
        ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
        if (layoutParams != null && layoutParams.width == -2) {
            return adapter.getWidth();
        }
        int paddingLeft = parent.getPaddingLeft();
        int horizontalPadding = parent.getPaddingRight() + paddingLeft;
        ViewGroup.MarginLayoutParams marginParams;
        int margins;
        if (button.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                && (marginParams = (ViewGroup.MarginLayoutParams) button.getLayoutParams()) != null) {
            margins = marginParams.leftMargin + marginParams.rightMargin;
        } else {
            margins = 0;
        }
        return parent.getWidth() - margins - horizontalPadding;
    }

    @Override
    public AsyncCodecAdapter createAdapter(CodecConfig config) throws IOException {
        String codecName = config.codecInfo.name;
        AsyncCodecAdapter adapter = null;
        MediaCodec codec = null;
        try {
            Trace.beginSection("createCodec:" + codecName);
            codec = MediaCodec.createByCodecName(codecName);
            androidx.media3.common.b_2 format = config.format;
            int sdkInt = DeviceInfo.SDK_INT;
            CodecAdapter bufferEnqueuer;
            int flags;
            // Below SDK 34 every codec uses the threaded enqueuer. On 34 only video codecs take
            // the direct path. From 35 on, all codecs do, with flag 4.
            if (sdkInt < 34 || sdkInt < 35 && !MimeUtil.isVideo(format.m)) {
                bufferEnqueuer = new ThreadedCodecAdapter(codec, (HandlerThread) ((ThreadSupplier) second).get());
                flags = 0;
            } else {
                bufferEnqueuer = new CompositeAdapter(codec, 11);
                flags = 4;
            }
            adapter = new AsyncCodecAdapter(codec, (HandlerThread) ((ThreadSupplier) first).get(), bufferEnqueuer);
            Trace.endSection();
            AsyncCodecAdapter.initialize(adapter, config.mediaFormat, config.surface, config.crypto, flags);
            return adapter;
        } catch (Exception e) {
            if (adapter == null) {
                if (codec != null) {
                    codec.release();
                }
            } else {
                adapter.release();
            }
            throw e;
        }
    }

    public PlaybackRenderer[] buildRenderers(Handler handler, RendererListener videoListener, RendererListener audioListener,
            RendererListener textListener, RendererListener metadataListener) {
        ArrayList list = new ArrayList<>();
        Context context = (Context) first;
        ContextFactory factory;
        list.add(new VideoRenderer(context, factory = (ContextFactory) this.second, handler, videoListener));
        SinkBuilder builder = new SinkBuilder(context);
        // The builder is new, so this check passes. It marks the builder as used once.
        ExceptionLogger.checkState(!builder.built);
        builder.built = true;
        if (builder.processorChain == null) {
            builder.processorChain = new CompositeHelper(new SoundProcessor[0]);
        }
        if (builder.capabilities == null) {
            // With no capabilities set, a kind-21 holder wrapping the context is used.
            builder.capabilities = new DispatchHolder(context, 21);
        }
        RendererFactory audioSink = new RendererFactory(builder);
        list.add(new AudioRenderer(context, factory, handler, audioListener, audioSink));
        Looper looper = handler.getLooper();
        list.add(new TextRenderer(textListener, looper));
        Looper metadataLooper = handler.getLooper();
        list.add(new MetadataRenderer(metadataListener, metadataLooper));
        list.add(new MotionRenderer());
        list.add(new ImageRenderer(ImageDecoderFactory.DEFAULT));
        return (PlaybackRenderer[]) list.toArray(new PlaybackRenderer[0]);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat originalInsets) {
        ViewPager pager = (ViewPager) this.second;
        WindowInsetsCompat applied = ViewCompat.applyInsets(view, originalInsets);
        if (applied.impl.isConsumed()) {
            // Insets have been consumed, return
            return applied;
        }

        Rect r = (Rect) this.first;
        r.left = applied.getLeft();
        r.top = applied.getTop();
        r.right = applied.getRight();
        r.bottom = applied.getBottom();

        int nn = pager.getChildCount();
        for (int i = 0; i < nn; ++i) {
            // Every child receives the same applied insets. One page consuming them does not hide
            // them from the pages after it.
            WindowInsetsCompat childInsets = ViewCompat.dispatchInsets(pager.getChildAt(i), applied);
            // Keep the smallest inset consumed by any child
            r.left = Math.min(childInsets.getLeft(), r.left);
            r.top = Math.min(childInsets.getTop(), r.top);
            r.right = Math.min(childInsets.getRight(), r.right);
            r.bottom = Math.min(childInsets.getBottom(), r.bottom);
        }
        return applied.replaceInsets(r.left, r.top, r.right, r.bottom);
    }

    @Override
    public Task then(Object value) {
        Boolean enabled = (Boolean) value;
        com.google.firebase.crashlytics.internal.common.a_2 controller =
                (com.google.firebase.crashlytics.internal.common.a_2) this.second;
        // False deletes every cached report: the filtered files in filesDir, then the reports,
        // priority and native folders. It then completes q.
        if (!enabled) {
            if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                Log.v("FirebaseCrashlytics", "Deleting cached crash reports...", null);
            }
            ReportStore client = controller.g_3;
            ReportFileFilter filter = com.google.firebase.crashlytics.internal.common.a_2.s;
            for (File file : (List<File>) ReportStore.toList(((File) client.filesDir).listFiles(filter))) {
                file.delete();
            }
            ReportStore store = ((ReportManager) controller.m.d).store;
            ReportManager.deleteAll(ReportStore.toList(((File) store.reportsDir).listFiles()));
            ReportManager.deleteAll(ReportStore.toList(((File) store.priorityDir).listFiles()));
            ReportManager.deleteAll(ReportStore.toList(((File) store.nativeDir).listFiles()));
            controller.q.trySetResult(null);
            return Tasks.forResult(null);
        } else {
            if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
                Log.d("FirebaseCrashlytics", "Sending cached crash reports...", null);
            }

            boolean dataCollectionToken = enabled;
            CollectionArbiter r2 = controller.b;
            // enabled is true on this branch, so this check does not throw here.
            if (!dataCollectionToken) {
                r2.getClass();
                throw new IllegalStateException("An invalid data collection token was used.");
            }
            ((TaskCompletionSource) r2.taskSource).trySetResult(null);

            // Sending continues only after the first task succeeds, on controller.e.a.
            return ((Task) this.first).onSuccessTask(controller.e.a, new TaggedWrapper(this, 24));
        }
    }

    public void onAnalyticsEvent(int i, Bundle bundle) {
        String s = "Analytics listener received message. ID: " + i + ", Extras: " + bundle;
        if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
            Log.v("FirebaseCrashlytics", s, null);
        }
        String origin = bundle.getString("name");
        // Bundles without "name" are ignored. Missing params are replaced by an empty Bundle.
        if (origin != null) {
            Bundle params = bundle.getBundle("params");
            if (params == null) {
                params = new Bundle();
            }
            // Events from Crashlytics itself go to the first receiver, all others to the second
            AnalyticsEventReceiver receiver;
            if ("clx".equals(params.getString("_o"))) {
                receiver = (CompositeHelper) this.first;
            } else {
                receiver = (OfferHelper) this.second;
            }
            // With no receiver for that origin, the event is dropped.
            if (receiver != null) {
                receiver.onEvent(origin, params);
            }
        }
    }

    public void onFontRetrieved(FontResult result) {
        Dispatcher handler = (Dispatcher) this.second;
        Mp4Track target = (Mp4Track) this.first;
        int resultCode = result.resultCode;
        // 0 means success and delivers the typeface. Any other code is passed on as is.
        if (resultCode == 0) {
            Typeface typeface = result.typeface;
            handler.execute(new ActionTask(29, target, typeface));
            return;
        }
        handler.execute(new androidx.viewpager2.widget.n_2(resultCode, 5, target));
    }

    public void onWorkStateChanged(OperationState report) {
        androidx.work.impl.utils.futures.b_2 future = (androidx.work.impl.utils.futures.b_2) this.second;
        ((d0_2) this.first).i(report);
        if (report instanceof SuccessState) {
            future.h((SuccessState) report);
        } else if (report instanceof FailureState) {
            future.i(((FailureState) report).throwable);
        }
    }

    /**
     * Returns null when the extension class is missing.
     */
    public Extractor createExtractor(Object... constructorArgs) {
        AtomicBoolean missing = (AtomicBoolean) this.second;
        Constructor constructor;
        // Make sure extensions are only loaded if not done before.
        synchronized (missing) {
            if (!missing.get()) {
                try {
                    constructor = ((x0_2) this.first).f();
                } catch (ClassNotFoundException exception) {
                    // Once the class is found missing it is never looked up again, and later calls
                    // return null at once. Other errors are thrown on every call without setting
                    // the flag.
                    missing.set(true);
                    constructor = null;
                } catch (Exception e) {
                    throw new RuntimeException("Error instantiating extension", e);
                }
            } else {
                constructor = null;
            }
        }
        if (constructor == null) {
            return null;
        }
        try {
            return (Extractor) constructor.newInstance(constructorArgs);
        } catch (Exception e) {
            throw new IllegalStateException("Unexpected error creating extractor", e);
        }
    }

    public String getSafeKey(CacheKey key) {
        String safeKey;
        // Cache reads and writes share the cache's lock. The digest runs outside it, so two
        // threads may hash the same key and both store the same string.
        synchronized ((SizedCache) first) {
            safeKey = (String) ((SizedCache) first).get(key);
        }
        if (safeKey == null) {
            // The digester comes from the pool and always goes back in the finally block, even if
            // hashing throws.
            PoolableDigest container = (PoolableDigest) ((CompositeHelper) second).acquire();
            try {
                key.updateDigest(container.messageDigest);
                byte[] bytes = container.messageDigest.digest();
                char[] hexChars = HexUtil.SHA_256_CHARS;
                // Hex-encode the digest into the shared buffer
                synchronized (hexChars) {
                    for (int i = 0; i < bytes.length; i++) {
                        byte value = bytes[i];
                        int index = i * 2;
                        char[] digits = HexUtil.HEX_CHARS;
                        // & 0xff stops sign extension: byte 0xF0 (-16) gives 240 >>> 4 = 15. Byte
                        // i fills chars 2i and 2i+1, high half first; e.g. 0x3C picks digits 3 and
                        // 12.
                        hexChars[index] = digits[(value & 0xff) >>> 4];
                        hexChars[index + 1] = digits[value & 0xf];
                    }
                    safeKey = new String(hexChars);
                }
            } finally {
                ((CompositeHelper) second).release(container);
            }
        }
        synchronized ((SizedCache) first) {
            ((SizedCache) first).put(key, safeKey);
            return safeKey;
        }
    }

    @Override
    public boolean applySpan(CharSequence text, int start, int end, EmojiRasterizer textRun) {
        // Returning true keeps processing the rest of the text.
        if ((textRun.flags & 4) > 0) {
            // Data could not be associated with a code point. Discard the data.
            return true;
        }
        // Created on the first span only. A Spannable input is used directly; any other text is
        // copied into a SpannableString.
        if (first == null) {
            first = new Font(
                    text instanceof Spannable ? (Spannable) text : new SpannableString(text));
        }
        GlyphSpan span = new GlyphSpan(textRun);
        ((Font) first).setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return true;
    }

    @Override
    public Object getResult() {
        // Null when no span was ever applied.
        return (Font) first;
    }

    // AtomicFile


// Also moved out of src/main/java/app/adapters/DispatchHolder.java: dismissDialog, which nothing
// calls and which needs the missing com.fenrivel.haloswan.views.PopupDialog; and, from
// onServerSelected (before service.c(server, flag)), the protocol set-up step that calls the
// missing app.protocol.ProtocolHelper, whose job the code does not show. Not compiled.

import android.app.Dialog;
import com.fenrivel.haloswan.views.PopupDialog;
import app.protocol.ProtocolHelper;
    public void dismissDialog() {
        try {
            Dialog dialog = (PopupDialog) this.second;
            if (dialog != null) {
                dialog.dismiss();
                // Cleared so a second call does nothing. Any exception from the cast or dismiss is
                // swallowed.
                second = null;
            }
        } catch (Exception e) {
            e.toString();
        }
    }

    // In onServerSelected:
            if (ProtocolHelper.requiresSetup(server.getCurrentProtocol())) {
                ProtocolHelper.setup(server);
            }
