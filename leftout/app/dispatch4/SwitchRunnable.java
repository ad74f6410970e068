// Lines moved out of src/main/java/app/dispatch4/SwitchRunnable.java: opcodes 0 to 6, 8 to 11, 13 to
// 21 and 24 to 27 with the constructor that selects opcode 4, which no app code constructs (ExoPlayer
// surfaces, renderers, analytics, audio track release and downloads, the Firebase transport job
// service, Vungle, ironSource and Dagger internals, a font callback, a settable future, an event
// relay), with the imports they used. Not compiled.

import android.app.job.JobParameters;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.AudioTrack;
import android.os.StrictMode;
import android.view.Surface;
import androidx.appcompat.app.k0_2;
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAd;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.vungle.ads.internal.persistence.FilePreferences;
import util.AssertUtil;
import util.DeviceInfo;
import http.ClickListener;
import http.ClientBuilder;
import http.HttpClient;
import http.HttpRequest;
import http.Response;
import http.ResponseBody;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import player.EventListener;
import player.Format2;
import player.PlaybackState;
import player.PlaybackTimeline;
import player.PlayerConstants;
import player.SourceEntry;
import player.StateUpdate;
import player.SubscriptionStateReader;
import player.SubscriptionTier;
import player.VideoSizeEvent;
import playback.PlayerSurfaceListener;
import playback.ScheduleConstants;
import video.VideoDimensions;
import decoder.DecoderReuseInfo;
import decoder.DecoderStats;
import analytics.AnalyticsDispatcher;
import analytics.AnalyticsTime;
import analytics.SimpleEventTask;
import source.MediaPeriodKey;
import source.PeriodId;
import audio.AudioOutput;
import fonts.FontCallbackRelay;
import components.DeferredProvider;
import components.LazySetHolder;
import inject.ProviderHandler;
import inject.Settings2;
import tasks.TaskProcessor;
import deferred.ResultSink;
import executors.SettableTaskFuture;
import executors.ThreadConfig;
import support.PlatformCallback;
import downloads.DownloadHelper;
import app.acquisition.AcquisitionHelper;
import app.adapters.ValueSource;
import app.auth.EventTask;
import app.billing2.FutureHolder;
import app.glue.Callback;
import app.callbacks.MinLong;
import app.core2.TaggedHolder;
import app.handler.HandlerHolder;
import installation.CheckoutStateHolder;

    /**
     * This constructor fixes opcode 4 and stores the holder as target and the format as payload,
     * which are the two values the opcode 4 branch reads.
     */
    public SwitchRunnable(TaggedHolder taggedHolder, Format2 format2, DecoderReuseInfo decoderReuseInfo) {
        this.opcode = 4;
        this.target = taggedHolder;
        this.payload = format2;
    }

            /**
             * Opcode 0 builds a Surface from the new texture and installs both on the view. It
             * points every listener's owner at the new surface, and only then releases the old
             * texture and surface. Switching before releasing means no listener is still using a
             * released surface.
             */
            case 0:
                SphericalGLSurfaceView sphericalGLSurfaceView = (SphericalGLSurfaceView) this.target;
                SurfaceTexture surfaceTexture = (SurfaceTexture) this.payload;
                SurfaceTexture surfaceTexture2 = sphericalGLSurfaceView.h;
                Surface surface = sphericalGLSurfaceView.i;
                Surface surface2 = new Surface(surfaceTexture);
                sphericalGLSurfaceView.h = surfaceTexture;
                sphericalGLSurfaceView.i = surface2;
                /**
                 * Iterating a CopyOnWriteArrayList walks a snapshot, so listeners added or removed
                 * during the loop do not affect this pass.
                 */
                for (PlayerSurfaceListener surfaceListener : (CopyOnWriteArrayList<PlayerSurfaceListener>) sphericalGLSurfaceView.b) {
                    ScheduleConstants scheduleConstants = surfaceListener.owner;
                    int i = ScheduleConstants.LOAD_MARKER;
                    scheduleConstants.setOutputSurface(surface2);
                }
                if (surfaceTexture2 != null) {
                    surfaceTexture2.release();
                }
                if (surface != null) {
                    surface.release();
                    return;
                }
                return;
            case 1:
                JobInfoSchedulerService jobInfoSchedulerService = (JobInfoSchedulerService) this.target;
                JobParameters jobParameters = (JobParameters) this.payload;
                int i2 = JobInfoSchedulerService.b;
                /**
                 * Passing false to jobFinished tells the job scheduler not to reschedule this job.
                 */
                jobInfoSchedulerService.jobFinished(jobParameters, false);
                return;
            case 2:
                TaggedHolder taggedHolder = (TaggedHolder) this.target;
                /**
                 * Opcode 2 wraps the dimensions in a VideoSizeEvent and sends it to the reader's
                 * listeners under event id 25.
                 */
                VideoDimensions videoDimensions = (VideoDimensions) this.payload;
                EventListener eventListener = (EventListener) taggedHolder.listener;
                int i3 = DeviceInfo.SDK_LEVEL;
                eventListener.reader.listeners.sendEvent(25, new VideoSizeEvent(videoDimensions));
                return;
            case 3:
                TaggedHolder taggedHolder2 = (TaggedHolder) this.target;
                DecoderStats decoderStats = (DecoderStats) this.payload;
                // taking the lock makes the latest counter values visible
                synchronized (decoderStats) {
                }
                EventListener eventListener2 = (EventListener) taggedHolder2.listener;
                int i4 = DeviceInfo.SDK_LEVEL;
                SubscriptionStateReader subscriptionStateReader = eventListener2.reader;
                AnalyticsDispatcher analyticsDispatcher = subscriptionStateReader.analytics;
                /**
                 * The event time is taken for the queue's reading period, and event 1020 is
                 * dispatched before currentFormat is cleared.
                 */
                AnalyticsTime eventTime = analyticsDispatcher.createEventTime((MediaPeriodKey) analyticsDispatcher.periodQueue.readingPeriod);
                analyticsDispatcher.dispatch(eventTime, 1020, new EventTask(eventTime, decoderStats, 4));
                subscriptionStateReader.currentFormat = null;
                return;
            case 4:
                /**
                 * Opcode 4 stores the format on the reader before dispatching event 1017 with the
                 * latest event time. Opcode 3 clears the same field.
                 */
                TaggedHolder taggedHolder3 = (TaggedHolder) this.target;
                Format2 format2 = (Format2) this.payload;
                EventListener eventListener3 = (EventListener) taggedHolder3.listener;
                int i5 = DeviceInfo.SDK_LEVEL;
                SubscriptionStateReader subscriptionStateReader2 = eventListener3.reader;
                subscriptionStateReader2.currentFormat = format2;
                AnalyticsDispatcher analyticsDispatcher2 = subscriptionStateReader2.analytics;
                analyticsDispatcher2.dispatch(analyticsDispatcher2.createLatestEventTime(), 1017, new SimpleEventTask(5));
                return;
            case 5:
                /**
                 * Opcode 5 repeats opcode 0 for the other view class, calling setVideoOutput on
                 * each listener's reader before releasing the old texture and surface.
                 */
                com.google.android.exoplayer2.video.spherical.SphericalGLSurfaceView sphericalGLSurfaceView2 = (com.google.android.exoplayer2.video.spherical.SphericalGLSurfaceView) this.target;
                SurfaceTexture surfaceTexture3 = (SurfaceTexture) this.payload;
                SurfaceTexture surfaceTexture4 = sphericalGLSurfaceView2.h;
                Surface surface3 = sphericalGLSurfaceView2.i;
                Surface surface4 = new Surface(surfaceTexture3);
                sphericalGLSurfaceView2.h = surfaceTexture3;
                sphericalGLSurfaceView2.i = surface4;
                Iterator it = sphericalGLSurfaceView2.b.iterator();
                while (it.hasNext()) {
                    ((EventListener) it.next()).reader.setVideoOutput(surface4);
                }
                if (surfaceTexture4 != null) {
                    surfaceTexture4.release();
                }
                if (surface3 != null) {
                    surface3.release();
                    return;
                }
                return;
            case 6:
                com.vungle.ads.internal.load.k_2.a((com.vungle.ads.internal.load.l_2) this.target, (Throwable) this.payload);
                return;
            case 8:
                ((FontCallbackRelay) this.target).onFontLoaded((Typeface) this.payload);
                return;
            case 9:
                /**
                 * Opcode 9 subtracts the update's ackCount from pendingAcks and latches any
                 * discontinuity or reason change, but publishes only when the count reaches 0. For
                 * example, pendingAcks 2 with ackCount 1 leaves 1 and publishes nothing. A second
                 * update with ackCount 1 reaches 0 and publishes, carrying a discontinuity latched
                 * by the first update.
                 */
                SubscriptionStateReader subscriptionStateReader3 = (SubscriptionStateReader) this.target;
                StateUpdate stateUpdate = (StateUpdate) this.payload;
                int i6 = subscriptionStateReader3.pendingAcks - stateUpdate.ackCount;
                subscriptionStateReader3.pendingAcks = i6;
                if (stateUpdate.hasDiscontinuity) {
                    subscriptionStateReader3.discontinuityReason = stateUpdate.discontinuityReason;
                    subscriptionStateReader3.hasDiscontinuity = true;
                }
                if (stateUpdate.hasReasonChange) {
                    subscriptionStateReader3.changeReason = stateUpdate.changeReason;
                }
                if (i6 == 0) {
                    PlaybackTimeline timeline = stateUpdate.state.timeline;
                    // When the timeline goes from non-empty to empty, the masking index is reset
                    // to -1 and the masking position to 0.
                    if (!subscriptionStateReader3.playbackState.timeline.isEmpty() && timeline.isEmpty()) {
                        subscriptionStateReader3.maskingIndex = -1;
                        subscriptionStateReader3.maskingPositionMs = 0;
                    }
                    if (!timeline.isEmpty()) {
                        List asList = Arrays.asList(((PlayerConstants) timeline).timelines);
                        // checkState requires one timeline per source entry, and each entry then
                        // receives the timeline at its own index.
                        AssertUtil.checkState(asList.size() == subscriptionStateReader3.sourceEntries.size());
                        for (int i7 = 0; i7 < asList.size(); i7++) {
                            ((SourceEntry) subscriptionStateReader3.sourceEntries.get(i7)).timeline = (PlaybackTimeline) asList.get(i7);
                        }
                    }
                    boolean z = true;
                    long j;
                    // With a latched discontinuity, z stays true only if the period id or the
                    // requested position differs from the current state. The position j is then
                    // the requested position for an empty timeline or an ad period; otherwise it
                    // adds the period's positionInWindowUs, so 1,000,000 plus 500,000 gives
                    // 1,500,000. Without a latch, or with nothing changed, j is
                    // -9223372036854775807L.
                    if (subscriptionStateReader3.hasDiscontinuity) {
                        boolean z2 = !stateUpdate.state.periodId.equals(subscriptionStateReader3.playbackState.periodId) || stateUpdate.state.requestedPositionUs != subscriptionStateReader3.playbackState.positionUs;
                        if (!z2) {
                            z = false;
                        }
                        if (!z) {
                            j = -9223372036854775807L;
                        } else if (timeline.isEmpty() || stateUpdate.state.periodId.isAd()) {
                            j = stateUpdate.state.requestedPositionUs;
                        } else {
                            PlaybackState playbackState = stateUpdate.state;
                            PeriodId periodId = playbackState.periodId;
                            long j2 = playbackState.requestedPositionUs;
                            Object obj = periodId.periodUid;
                            SubscriptionTier subscriptionTier = subscriptionStateReader3.period;
                            timeline.getPeriod(obj, subscriptionTier);
                            j = j2 + subscriptionTier.positionInWindowUs;
                        }
                    } else {
                        z = false;
                        j = -9223372036854775807L;
                    }
                    // Only the discontinuity latch is cleared here. changeReason and
                    // discontinuityReason keep their values for the next batch.
                    subscriptionStateReader3.hasDiscontinuity = false;
                    subscriptionStateReader3.updatePlaybackState(stateUpdate.state, 1, subscriptionStateReader3.changeReason, z, subscriptionStateReader3.discontinuityReason, j);
                    return;
                }
                return;
            case 10:
                /**
                 * Opcode 10 accepts a value once. While delegate is still EMPTY, it takes and
                 * clears the handler and stores the value under the monitor, then calls the
                 * handler outside it. A later call finds delegate already set and throws
                 * IllegalStateException.
                 */
                DeferredProvider deferredProvider = (DeferredProvider) this.target;
                Settings2 settings2 = (Settings2) this.payload;
                if (deferredProvider.delegate == DeferredProvider.EMPTY) {
                    ProviderHandler providerHandler;
                    synchronized (deferredProvider) {
                        providerHandler = deferredProvider.handler;
                        deferredProvider.handler = null;
                        deferredProvider.delegate = settings2;
                    }
                    providerHandler.handle(settings2);
                    return;
                }
                throw new IllegalStateException("provide() can be called only once.");
            case 11:
                /**
                 * Under the holder's monitor, opcode 11 queues the provider in pending while
                 * values is null. Otherwise it adds the provider's get() result straight away.
                 */
                LazySetHolder lazySetHolder = (LazySetHolder) this.target;
                Settings2 settingsProvider = (Settings2) this.payload;
                synchronized (lazySetHolder) {
                    if (lazySetHolder.values == null) {
                        lazySetHolder.pending.add(settingsProvider);
                    } else {
                        lazySetHolder.values.add(settingsProvider.get());
                    }
                }
                return;
            case 13:
                Callback callback = (Callback) this.target;
                String str = (String) this.payload;
                callback.consumer.accept(str);
                return;
            case 14:
                AtomicBoolean atomicBoolean = (AtomicBoolean) this.target;
                Callback callback2 = (Callback) this.payload;
                /**
                 * compareAndSet lets only the first run sharing this flag call accept(null). Every
                 * later run sees true and returns without calling it.
                 */
                if (atomicBoolean.compareAndSet(false, true)) {
                    callback2.consumer.accept(null);
                    return;
                }
                return;
            case 15:
                /**
                 * Opcode 15 makes a GET request to the URL with 6-second connect, read and write
                 * timeouts, no retry on failure, and a Connection: close header. execute blocks
                 * the calling thread until a response arrives or a timeout fails the call. A
                 * successful response sets the success flag, merges its latency into the cache and
                 * counts down the latch. A non-successful response completes with TUN_HTTP_FAILED.
                 */
                String str2 = (String) this.target;
                AcquisitionHelper acquisitionHelper = (AcquisitionHelper) this.payload;
                String str3 = "TUN_HTTP_FAILED";
                ClientBuilder clientBuilder = new ClientBuilder();
                TimeUnit timeUnit = TimeUnit.SECONDS;
                clientBuilder.connectTimeout(6L, timeUnit);
                clientBuilder.readTimeout(6L, timeUnit);
                clientBuilder.writeTimeout(6L, timeUnit);
                clientBuilder.retryOnFailure = false;
                HttpClient httpClient = new HttpClient(clientBuilder);
                ClickListener clickListener = new ClickListener();
                clickListener.header("Connection", "close");
                clickListener.get();
                clickListener.url(str2);
                HttpRequest httpRequest = new HttpRequest(clickListener);
                long currentTimeMillis = System.currentTimeMillis();
                try {
                    Response execute = FirebasePerfOkHttpClient.execute(httpClient.newCall(httpRequest));
                    try {
                        if (execute.successful) {
                            ResponseBody responseBody = execute.body;
                            if (responseBody != null) {
                                // The body is read fully before the elapsed time is taken, so the
                                // latency includes the body download.
                                responseBody.bytes();
                            }
                            long currentTimeMillis2 = System.currentTimeMillis() - currentTimeMillis;
                            ((AtomicBoolean) acquisitionHelper.store).set(true);
                            ((AtomicLong) acquisitionHelper.cache).accumulateAndGet(Math.max(0L, currentTimeMillis2), new MinLong());
                            ((CountDownLatch) acquisitionHelper.holder).countDown();
                        } else {
                            AcquisitionHelper.completeWith(acquisitionHelper, "TUN_HTTP_FAILED", null);
                        }
                    } catch (Throwable th) {
                        if (execute != null) {
                            try {
                                execute.close();
                            } catch (Throwable th2) {
                                th.addSuppressed(th2);
                            }
                        }
                        throw th;
                    }
                    execute.close();
                    return;
                } catch (Exception e) {
                    // The message is lowercased and matched in a fixed order: dns, then tls, then
                    // timeout. "Read timeout" gives TUN_TIMEOUT, while "dns lookup timeout" gives
                    // TUN_DNS_FAILED because dns is checked first. A null message matches nothing
                    // and stays TUN_HTTP_FAILED.
                    String lowerCase = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
                    if (lowerCase.contains("dns") || lowerCase.contains("lookup") || lowerCase.contains("resolve")) {
                        str3 = "TUN_DNS_FAILED";
                    } else if (lowerCase.contains("tls") || lowerCase.contains("x509") || lowerCase.contains("certificate")) {
                        str3 = "TUN_TLS_FAILED";
                    } else if (lowerCase.contains("timeout") || lowerCase.contains("deadline")) {
                        str3 = "TUN_TIMEOUT";
                    }
                    AcquisitionHelper.completeWith(acquisitionHelper, str3, e.getMessage());
                    return;
                }
            case 16:
                FilePreferences.a((File) this.target, (HashMap) this.payload);
                return;
            case 17:
                ((TaskProcessor) this.target).handle((HandlerHolder) this.payload);
                return;
            case 18:
                ValueSource valueSource = (ValueSource) this.target;
                ((ResultSink) this.payload).accept(valueSource.value());
                return;
            case 19:
                ThreadConfig threadConfig = (ThreadConfig) this.target;
                Runnable runnable = (Runnable) this.payload;
                /**
                 * setThreadPriority and setThreadPolicy change the current thread, and both
                 * settings remain on it after the runnable returns. A null policy leaves the
                 * existing one in place.
                 */
                android.os.Process.setThreadPriority(threadConfig.priority);
                StrictMode.ThreadPolicy threadPolicy = threadConfig.threadPolicy;
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                runnable.run();
                return;
            case 20:
                Callable callable = (Callable) this.target;
                SettableTaskFuture settableFuture = (SettableTaskFuture) ((FutureHolder) this.payload).future;
                /**
                 * The future completes with call()'s result or fails with any Exception it throws.
                 * An Error is not caught, so it propagates and the future is left unset.
                 */
                try {
                    settableFuture.complete(callable.call());
                    return;
                } catch (Exception e2) {
                    settableFuture.fail(e2);
                    return;
                }
            case 21:
                LevelPlayNativeAd.e((LevelPlayNativeAd) this.target, (IronSourceError) this.payload);
                return;
            case 24:
                com.vungle.ads.internal.platform.c_2.a((com.vungle.ads.internal.platform.c_2) this.target, (PlatformCallback) this.payload);
                return;
            case 25:
                /**
                 * Opcode 25 matches opcode 3 but dispatches event 1013 with SimpleEventTask(11)
                 * and leaves currentFormat untouched.
                 */
                CheckoutStateHolder checkoutStateHolder = (CheckoutStateHolder) this.target;
                DecoderStats decoderStats2 = (DecoderStats) this.payload;
                synchronized (decoderStats2) {
                }
                EventListener eventListener4 = (EventListener) checkoutStateHolder.listener;
                int i8 = DeviceInfo.SDK_LEVEL;
                AnalyticsDispatcher analyticsDispatcher3 = eventListener4.reader.analytics;
                analyticsDispatcher3.dispatch(analyticsDispatcher3.createEventTime((MediaPeriodKey) analyticsDispatcher3.periodQueue.readingPeriod), 1013, new SimpleEventTask(11));
                return;
            case 26:
                AudioTrack audioTrack = (AudioTrack) this.target;
                k0_2 releaseSignal = (k0_2) this.payload;
                /**
                 * Opcode 26 flushes and releases the track. The finally block runs m() and the
                 * count decrement even if release throws. Only the release that brings the shared
                 * count to 0 shuts the executor down and nulls it. For example, 2 becomes 1 with
                 * no shutdown, and 1 becomes 0 with a shutdown.
                 */
                try {
                    audioTrack.flush();
                    audioTrack.release();
                } finally {
                    releaseSignal.m();
                    synchronized (AudioOutput.releaseLock) {
                        int i9 = AudioOutput.pendingReleaseCount - 1;
                        AudioOutput.pendingReleaseCount = i9;
                        if (i9 == 0) {
                            AudioOutput.releaseExecutor.shutdown();
                            AudioOutput.releaseExecutor = null;
                        }
                    }
                }
                return;
            case 27:
                DownloadHelper downloadHelper = (DownloadHelper) this.target;
                /**
                 * Opcode 27 passes the download manager's downloads collection to the service
                 * through its static accessor.
                 */
                DownloadService._access$300((DownloadService) this.payload, downloadHelper.manager.downloads);
                return;
