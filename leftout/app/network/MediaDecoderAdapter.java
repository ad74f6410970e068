// Lines moved out of src/main/java/app/network/MediaDecoderAdapter.java: the roles no app code
// constructs (kind 1 named linked list, 4 MediaCodec wrapper behind DecoderAdapter, 6 and 7 Glide
// image header reads, 8 ConstraintLayout measurement, 9 the ServiceBundle of ComponentHolder, the
// ResultCallback refresh) with the interfaces and imports only they use. Not compiled.

// public final class MediaDecoderAdapter implements ResultCallback, DecoderAdapter, QueryTask, ComponentHolder {

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.view.Surface;
import androidx.constraintlayout.core.widgets.ConstraintWidget$DimensionBehaviour;
import app.acquisition.AcquisitionHelper;
import app.adapters.CacheIo;
import app.adapters.DispatchHolder;
import app.auth.nativeflow.JalsaNoUtils;
import app.auth.nativeflow.RequestContext;
import bundles.ServiceBundle;
import app.teltetor.ResultCallback;
import codec.DecoderAdapter;
import codec.FrameRenderedRelay;
import app.config.LegacyFileSet;
import crypto.CryptoData;
import files.FileDirectory;
import headers.HeaderParsers;
import imaging.BitmapDecoding;
import imaging.QueryTask;
import inject.ComponentHolder;
import measure.MeasureCallback;
import measure.Measurement;
import parsing.HeaderParser;
import pool.BytePool;
import providers.ProviderHolder;
import refresh.RefreshTask;
import app.scheduler2.MainSchedulers;
import services.ProvidedService;
import sources.AcquisitionSource;
import storage.StorageEntry;
import util.BufferInputStream;
import util.BufferUtils;
import util.Checks;
import video.FrameRenderedListener;
import widgets.LayoutContainer;
import widgets.LayoutWidget;
import com.bumptech.glide.load.ImageHeaderParser$ImageType;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

    /**
     * Kind 1 starts with primary and tertiary on the same DispatchHolder; toString walks the chain
     * from that holder's second link and prints secondary, the name, before the braces.
     */
    public MediaDecoderAdapter(String name) {
        this.kind = 1;
        this.primary = new DispatchHolder('\0', 24);
        this.tertiary = this.primary;
        this.secondary = name;
    }

    /**
     * Kind 7 keeps the pool in primary, the parsers in secondary and a rewinder over the
     * descriptor in tertiary; the kind 6 branches read a buffer from primary and the pool from
     * tertiary instead, so the slots mean different things per kind.
     */
    public MediaDecoderAdapter(ParcelFileDescriptor descriptor, ArrayList parsers, BytePool pool) {
        this.kind = 7;
        Checks.checkNotNull(pool, "Argument must not be null");
        this.primary = pool;
        Checks.checkNotNull(parsers, "Argument must not be null");
        this.secondary = parsers;
        this.tertiary = new ParcelFileDescriptorRewinder(descriptor);
    }

    /**
     * Kind 8 holds a reusable match list for collectMatchConstraints, one Measurement shared by
     * every measure call, and the container that applyContainerSize lays out.
     */
    public MediaDecoderAdapter(LayoutContainer container) {
        this.kind = 8;
        this.primary = new ArrayList();
        this.secondary = new Measurement();
        this.tertiary = container;
    }

    public MediaDecoderAdapter(MediaCodec codec) {
        this.kind = 4;
        this.primary = codec;
        // Below API 21 MediaCodec has no per-index buffer getters, so both buffer arrays are
        // fetched here and the getters index into them; on later versions both slots stay null.
        if(CacheIo.sdkInt < 21) {
            this.secondary = codec.getInputBuffers();
            this.tertiary = codec.getOutputBuffers();
        }
    }

    private void clearCache() {
    }

    private void clearState() {
    }

    @Override
    public void setParameters2(Bundle params) {
        ((MediaCodec)this.primary).setParameters(params);
    }

    /**
     * Copies the widget's behaviours and size into the shared Measurement, lets the measurer fill
     * the measured values, then writes them back to the widget; the result is needsSolverPass,
     * cleared first so only the measurer can set it. Because the one Measurement is reused, each
     * call overwrites the previous widget's values.
     */
    public boolean measure(int strategy, LayoutWidget widget, MeasureCallback measurer) {
        Measurement measurement = (Measurement)this.secondary;
        ConstraintWidget$DimensionBehaviour[] behaviours = widget.dimensionBehaviours;
        int[] matchDefaults = widget.matchConstraintDefaults;
        measurement.horizontalBehaviour = behaviours[0];
        measurement.verticalBehaviour = behaviours[1];
        measurement.horizontalDimension = widget.getWidth();
        measurement.verticalDimension = widget.getHeight();
        measurement.needsSolverPass = false;
        measurement.strategy = strategy;
        boolean horizontalMatch = measurement.horizontalBehaviour == ConstraintWidget$DimensionBehaviour.MATCH_CONSTRAINT;
        boolean verticalMatch = measurement.verticalBehaviour == ConstraintWidget$DimensionBehaviour.MATCH_CONSTRAINT;
        // A ratio counts only on a MATCH_CONSTRAINT axis with a positive dimensionRatio; a ratio
        // of 0 leaves both copied behaviours as they are.
        boolean horizontalRatio = horizontalMatch && widget.dimensionRatio > 0f;
        boolean verticalRatio = verticalMatch && widget.dimensionRatio > 0f;

        ConstraintWidget$DimensionBehaviour fixed = ConstraintWidget$DimensionBehaviour.FIXED;
        // When that axis also has 4 in matchConstraintDefaults, the measurer sees it as FIXED at
        // the widget's current size instead of MATCH_CONSTRAINT; the widget's own behaviour array
        // is left unchanged.
        if(horizontalRatio && matchDefaults[0] == 4){
            measurement.horizontalBehaviour = fixed;
        }

        if(verticalRatio && matchDefaults[1] == 4){
            measurement.verticalBehaviour = fixed;
        }

        ((androidx.constraintlayout.widget.c_2)measurer).b(widget, measurement);
        widget.setWidth(measurement.measuredWidth);
        widget.setHeight(measurement.measuredHeight);
        widget.hasBaseline = measurement.measuredHasBaseline;
        widget.setBaselineDistance(measurement.measuredBaseline);
        // Resetting strategy keeps this call's value out of the next one; the other inputs are
        // overwritten at the start of each call anyway.
        measurement.strategy = 0;
        return measurement.needsSolverPass;
    }

    @Override
    public void queueInputBuffer2(int index, int size, long presentationTimeUs, int flags) {
        ((MediaCodec)this.primary).queueInputBuffer(index, 0, size, presentationTimeUs, flags);
    }

    @Override
    public void onSuccess(List items) {
        // The items are ignored; a RefreshTask for this object is posted to the scheduler from
        // getMainThread rather than run inline.
        MainSchedulers.getMainThread().scheduleDirect(new RefreshTask(this, 5));
    }

    @Override
    public MediaFormat getOutputFormat2() {
        return ((MediaCodec)this.primary).getOutputFormat();
    }

    @Override
    public void setVideoScalingMode2(int mode) {
        ((MediaCodec)this.primary).setVideoScalingMode(mode);
    }

    @Override
    public ByteBuffer getInputBuffer2(int index) {
        // From API 21 the codec is asked for the buffer directly; earlier versions index the array
        // captured in the constructor.
        if(CacheIo.sdkInt >= 21){
            return ((MediaCodec)this.primary).getInputBuffer(index);
        }

        return ((ByteBuffer[])this.secondary)[index];
    }

    @Override
    public void flush() {
        ((MediaCodec)this.primary).flush();
    }

    @Override
    public void setOutputSurface2(Surface surface) {
        ((MediaCodec)this.primary).setOutputSurface(surface);
    }

    @Override
    public Object get() {
        // Each call builds a new ServiceBundle and calls get() on the three providers held in
        // primary, secondary and tertiary, so their values are fetched anew every time.
        return new ServiceBundle(new RequestContext(), new JalsaNoUtils(), (AcquisitionSource)((AcquisitionHelper)this.primary).get(), (StorageEntry)((FileDirectory)this.secondary).get(), (ProvidedService)((ProviderHolder)this.tertiary).get());
    }

    public void collectMatchConstraints(LayoutContainer container) {
        // The list is cleared first, so it holds only this pass's children with MATCH_CONSTRAINT
        // on either axis: a child fixed horizontally but MATCH_CONSTRAINT vertically is still
        // added. Marking the dependency graph afterwards forces a rebuild for the new set.
        ArrayList matched = (ArrayList)this.primary;
        matched.clear();
        int index = 0;
        int size = container.children.size();
        while(true) {
            if(index >= size) {
                break;
            }

            LayoutWidget widget = (LayoutWidget)container.children.get(index);
            ConstraintWidget$DimensionBehaviour[] behaviours = widget.dimensionBehaviours;
            if(behaviours[0] == ConstraintWidget$DimensionBehaviour.MATCH_CONSTRAINT || behaviours[1] == ConstraintWidget$DimensionBehaviour.MATCH_CONSTRAINT) {
                matched.add(widget);
            }

            ++index;
        }

        container.dependencyGraph.needsRebuild = true;
    }

    public void applyContainerSize(LayoutContainer container, int pass, int width, int height) {
        int minWidth = container.minWidth;
        int minHeight = container.minHeight;
        // The minimums are zeroed before setWidth and setHeight so the new size is applied with no
        // minimum in force, then restored with negatives stored as 0: a saved minWidth of -5 comes
        // back as 0, one of 40 as 40.
        container.minWidth = 0;
        container.minHeight = 0;
        container.setWidth(width);
        container.setHeight(height);
        if(minWidth < 0) {
            container.minWidth = 0;
        } else {
            container.minWidth = minWidth;
        }

        if(minHeight < 0) {
            container.minHeight = 0;
        } else {
            container.minHeight = minHeight;
        }

        // The root laid out is the container from the constructor, not the argument; it receives
        // the pass number before layout() runs.
        LayoutContainer root = (LayoutContainer)this.tertiary;
        root.pass = pass;
        root.layout();
    }

    @Override
    public void queueSecureInputBuffer2(int index, CryptoData cryptoData, long presentationTimeUs, int flags) {
        ((MediaCodec)this.primary).queueSecureInputBuffer(index, 0, cryptoData.frameworkInfo, presentationTimeUs, flags);
    }

    @Override
    public void setOnFrameRenderedListener2(FrameRenderedListener listener, Handler handler) {
        ((MediaCodec)this.primary).setOnFrameRenderedListener(new FrameRenderedRelay(this, listener, 1), handler);
    }

    @Override
    public void releaseOutputBuffer3(int index, long renderTimeNs) {
        ((MediaCodec)this.primary).releaseOutputBuffer(index, renderTimeNs);
    }

    @Override
    public int dequeueInputBuffer2() {
        // A zero timeout makes this non-blocking: MediaCodec returns a negative code at once when
        // no input buffer is free.
        return ((MediaCodec)this.primary).dequeueInputBuffer(0L);
    }

    @Override
    public int dequeueOutputBuffer(MediaCodec.BufferInfo info) {
        MediaCodec codec = (MediaCodec)this.primary;
        int result;
        // -3 means the output buffers changed; older platforms need them fetched again.
        do {
            // The loop swallows -3, so callers never receive it; every other result, other
            // negative codes included, is returned as it comes, and below API 21 the refreshed
            // array keeps getOutputBuffer2 indexing the current buffers.
            result = codec.dequeueOutputBuffer(info, 0L);
            if(result == -3 && CacheIo.sdkInt < 21) {
                this.tertiary = codec.getOutputBuffers();
            }
        } while(result == -3);

        return result;
    }

    @Override
    public void releaseOutputBuffer2(int index, boolean render) {
        ((MediaCodec)this.primary).releaseOutputBuffer(index, render);
    }

    @Override
    public Bitmap decodeBitmap(BitmapFactory.Options options) {
        // Kind 6 decodes from the rewound buffer, other kinds from the descriptor after rewinding
        // it; any throwable, checked ones included, leaves through sneakyThrow without a throws
        // clause.
        try {
            switch(this.kind) {
                case 6: {
                    ByteBuffer buffer = BufferUtils.rewound((ByteBuffer)this.primary);
                    return BitmapDecoding.decode(new BufferInputStream(buffer), options, this);
                }
                default: {
                    FileDescriptor fileDescriptor = ((ParcelFileDescriptorRewinder)this.tertiary).rewindAndGet().getFileDescriptor();
                    Bitmap converted = null;
                    // Only on API 34, a HARDWARE request that passes the hardware flag and
                    // canDecode takes this path; every other case falls through to a plain decode
                    // with the options untouched.
                    if(Build.VERSION.SDK_INT == 34) {
                        boolean useHardware = options.inPreferredConfig == Bitmap.Config.HARDWARE ? ((Boolean)BitmapDecoding.hardwareFlag.get()).booleanValue() : false;
                        if(useHardware && BitmapDecoding.canDecode(this)) {
                            Bitmap.Config hardware = Bitmap.Config.HARDWARE;
                            Checks.require("", options.inPreferredConfig == hardware);
                            // Decode in software first, then convert the result.
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            Bitmap decoded;
                            try {
                                decoded = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                            }
                            catch(Throwable error) {
                                // Restoring HARDWARE before rethrowing leaves the caller's options
                                // as they were passed in, on failure as on success.
                                options.inPreferredConfig = Bitmap.Config.HARDWARE;
                                throw error;
                            }

                            // A null decode skips conversion and returns null; after conversion,
                            // or if it fails, the software bitmap is recycled since only the
                            // converted one is returned.
                            if(decoded != null) {
                                try {
                                    converted = BitmapDecoding.convert(decoded);
                                }
                                catch(Throwable error) {
                                    decoded.recycle();
                                    options.inPreferredConfig = Bitmap.Config.HARDWARE;
                                    throw error;
                                }

                                decoded.recycle();
                            }

                            options.inPreferredConfig = hardware;
                            return converted;
                        }
                    }

                    return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                }
            }
        }
        catch(Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public boolean hasAlpha() throws IOException {
        // Asks each parser in list order and returns true on the first hit; false means no parser
        // found alpha, and a null buffer returns false before any parser runs.
        switch(this.kind) {
            case 6: {
                List parsers = (List)this.secondary;
                ByteBuffer buffer = BufferUtils.rewound((ByteBuffer)this.primary);
                BytePool pool = (BytePool)this.tertiary;
                if(buffer == null) {
                    return false;
                }

                int size = parsers.size();
                for(int index = 0; index < size; index++) {
                    HeaderParser parser = (HeaderParser)parsers.get(index);
                    boolean found;
                    try {
                        // The buffer position is reset to 0 in finally, so the next parser starts
                        // at the beginning even when this one throws.
                        found = parser.hasAlphaFromBuffer(buffer, pool);
                    }
                    finally {
                        ((Buffer)buffer).position(0);
                    }

                    if(found) {
                        return true;
                    }
                }

                return false;
            }
            default: {
                List parsers = (List)this.secondary;
                ParcelFileDescriptorRewinder rewinder = (ParcelFileDescriptorRewinder)this.tertiary;
                BytePool pool = (BytePool)this.primary;
                int size = parsers.size();
                for(int index = 0; index < size; index++) {
                    HeaderParser parser = (HeaderParser)parsers.get(index);
                    RecyclableBufferedInputStream stream = null;
                    boolean found;
                    try {
                        // Each parser gets a new stream over the freshly rewound descriptor, and
                        // the descriptor is rewound again in finally, so one parser's reads never
                        // shift where the next one starts.
                        stream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), pool);
                        found = parser.hasAlphaFromStream(stream, pool);
                    }
                    finally {
                        if(stream != null) {
                            stream.h();
                        }
                        rewinder.rewindAndGet();
                    }

                    if(found) {
                        return true;
                    }
                }

                return false;
            }
        }
    }

    @Override
    public ByteBuffer getOutputBuffer2(int index) {
        if(CacheIo.sdkInt >= 21){
            return ((MediaCodec)this.primary).getOutputBuffer(index);
        }

        // Below API 21 this indexes tertiary, which dequeueOutputBuffer replaces when the buffers
        // change, so an index must be used against the array current at that time.
        return ((ByteBuffer[])this.tertiary)[index];
    }

    @Override
    public void flushState() {
        int currentKind = this.kind;
    }

    /**
     * Both buffer arrays are dropped first; on API 30, 31 and 32 the codec is stopped before
     * release, and if stop throws the codec is still released before the error is rethrown.
     */
    @Override
    public void release() {
        MediaCodec codec = (MediaCodec)this.primary;
        this.secondary = null;
        this.tertiary = null;
        try {
            int sdkInt = CacheIo.sdkInt;
            if(sdkInt >= 30 && sdkInt < 33) {
                codec.stop();
            }
        }
        catch(Throwable error) {
            codec.release();
            throw error;
        }

        codec.release();
    }

    @Override
    public void onFailure2(String message) {
    }

    @Override
    public int getOrientation() throws IOException {
        // Same ordering as hasAlpha: -1 means unknown, and the first parser with any other value
        // wins, so with parsers answering -1 then 6 the result is 6.
        switch(this.kind) {
            case 6: {
                List parsers = (List)this.secondary;
                ByteBuffer buffer = BufferUtils.rewound((ByteBuffer)this.primary);
                BytePool pool = (BytePool)this.tertiary;
                if(buffer == null) {
                    return -1;
                }

                int size = parsers.size();
                for(int index = 0; index < size; index++) {
                    HeaderParser parser = (HeaderParser)parsers.get(index);
                    int orientation;
                    try {
                        orientation = parser.getOrientationFromBuffer(buffer, pool);
                    }
                    finally {
                        ((Buffer)buffer).position(0);
                    }

                    if(orientation != -1) {
                        return orientation;
                    }
                }

                return -1;
            }
            default: {
                List parsers = (List)this.secondary;
                ParcelFileDescriptorRewinder rewinder = (ParcelFileDescriptorRewinder)this.tertiary;
                BytePool pool = (BytePool)this.primary;
                int size = parsers.size();
                for(int index = 0; index < size; index++) {
                    HeaderParser parser = (HeaderParser)parsers.get(index);
                    RecyclableBufferedInputStream stream = null;
                    int orientation;
                    try {
                        stream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), pool);
                        orientation = parser.getOrientationFromStream(stream, pool);
                    }
                    finally {
                        if(stream != null) {
                            stream.h();
                        }
                        rewinder.rewindAndGet();
                    }

                    if(orientation != -1) {
                        return orientation;
                    }
                }

                // An empty parser list returns -1 without opening any stream.
                return -1;
            }
        }
    }

    @Override
    public String toString() {
        // Kind 1 prints the name followed by the chained values separated by ", ", so two values a
        // and b give name{a, b} and an empty chain gives name{}; other kinds use Object.toString.
        switch(this.kind) {
            case 1: {
                StringBuilder builder = new StringBuilder(32);
                builder.append(((String)this.secondary));
                builder.append('{');
                String separator = "";
                DispatchHolder holder = (DispatchHolder)((DispatchHolder)this.primary).second;
                while(holder != null) {
                    LegacyFileSet value = (LegacyFileSet)holder.first;
                    builder.append(separator);
                    if(value != null && LegacyFileSet.class.isArray()) {
                        String text = Arrays.deepToString(new Object[]{value});
                        builder.append(text, 1, text.length() - 1);
                    }
                    else {
                        builder.append(value);
                    }

                    holder = (DispatchHolder)holder.second;
                    separator = ", ";
                }

                return builder.append('}').toString();
            }
            default: {
                return super.toString();
            }
        }
    }

    @Override
    public ImageHeaderParser$ImageType getImageType() throws IOException {
        switch(this.kind) {
            case 6: {
                // Kind 6 hands the parser list and the rewound buffer to HeaderParsers.getType;
                // the descriptor kinds try each parser on a fresh stream and return the first type
                // other than UNKNOWN.
                return HeaderParsers.getType(((List)this.secondary), BufferUtils.rewound(((ByteBuffer)this.primary)));
            }
            default: {
                List parsers = (List)this.secondary;
                ParcelFileDescriptorRewinder rewinder = (ParcelFileDescriptorRewinder)this.tertiary;
                BytePool pool = (BytePool)this.primary;
                int size = parsers.size();
                for(int index = 0; index < size; index++) {
                    HeaderParser parser = (HeaderParser)parsers.get(index);
                    RecyclableBufferedInputStream stream = null;
                    ImageHeaderParser$ImageType type;
                    try {
                        stream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), pool);
                        type = parser.getTypeFromStream(stream);
                    }
                    finally {
                        if(stream != null) {
                            stream.h();
                        }
                        rewinder.rewindAndGet();
                    }

                    if(type != ImageHeaderParser$ImageType.UNKNOWN) {
                        return type;
                    }
                }

                // UNKNOWN comes back only after every parser answered UNKNOWN; an empty parser
                // list gives UNKNOWN at once.
                return ImageHeaderParser$ImageType.UNKNOWN;
            }
        }
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...), which the
        // compiler accepts as ending the method.
        throw (T) thrown;
    }
