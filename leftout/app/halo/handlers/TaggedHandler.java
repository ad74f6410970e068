// Lines moved out of src/main/java/app/halo/handlers/TaggedHandler.java: the roles that no app
// code constructs (Chartboost and InMobi callbacks, a Media3 codec score, the datatransport CCT
// request, playback-stats events, window-insets tracking, a Play services continuation and an audio
// seek map), with the implements list and the imports they used. Not compiled.

import app.glue.TransportResponse;
import app.media.mp4.EncoderHolder;
import android.util.Log;
import androidx.media3.common.PlaybackException;
import com.chartboost.sdk.impl.l_2;
import com.chartboost.sdk.impl.ul_2;
import com.chartboost.sdk.view.FullscreenAdActivity;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.encoders.EncodingException;
import com.inmobi.media.V1;
import app.encoding.json.JsonEncoderConfig;
import app.encoding.json.JsonValueWriter;
import numbers.DeviceInfo;
import app.util.AppUtils;
import app.vpn.crypto.HttpRequestBuilder;
import app.adapters.ResultListener;
import app.dispatch5.ConverterDispatcher;
import errors.Strings;
import analytics.PlaybackEventListener;
import analytics.PlaybackEventSource;
import analytics.PlaybackStatsCollector;
import audio.StreamMetadata;
import backend.TransportBackend;
import codec.CodecEntry;
import codec.CodecMimeTypes;
import codec.ScoreProvider;
import decoder.BufferCounters;
import graphics.Insets;
import insetstracking.InsetsListenerGroup;
import insetstracking.InsetsTracker;
import logging.LogBatch;
import logging.LogResponse;
import reactive.ValueConsumer;
import transport.RequestHandler;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import viewcompat.InsetsImpl;
import viewcompat.OnApplyWindowInsetsListener;
import viewcompat.WindowInsetsCompat;

public final class TaggedHandler implements Continuation, ResultListener, RequestHandler, ul_2.b_2, OnApplyWindowInsetsListener, ValueConsumer, Observer, ui.ResultListener, ScoreProvider, OnSuccessListener {

    @Override
    public void a() {
        FullscreenAdActivity.a((l_2) this.target);
    }

    @Override
    public int score(Object obj) {
        androidx.media3.common.b_2 format = (androidx.media3.common.b_2) this.target;
        CodecEntry codecEntry = (CodecEntry) obj;
        String mimeType = codecEntry.mimeType;
        return (mimeType.equals(format.m) || mimeType.equals(CodecMimeTypes.alternativeMimeType(format))) && codecEntry.supportsFormat(format, false) ? 1 : 0;
    }

    /**
     * Connection and body-encoding failures come back as status-coded responses rather than
     * exceptions: 500 when the host cannot be reached, 400 when the body cannot be written.
     */
    public TransportResponse sendRequest(HttpRequestBuilder request) throws IOException {
        TransportResponse response;
        TransportBackend backend = (TransportBackend) this.target;
        URL url = (URL) request.url;
        String tag = "TRuntime." + "CctTransportBackend";
        if (Log.isLoggable(tag, 4)) {
            Log.i(tag, String.format("Making request to: %s", url));
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Connect timeout is fixed at 30 s; the read timeout comes from the backend.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(backend.readTimeout);
        connection.setDoOutput(true);
        // Redirects are not followed here; 301, 302 and 307 are returned with their Location so
        // the caller decides whether to resend.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", String.format("%s/%s %s/%s", "datatransport", "3.3.0", "android", ""));
        // The body is gzip-compressed below, so this header must stay in step with the
        // GZIPOutputStream.
        connection.setRequestProperty("Content-Encoding", "gzip");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        String apiKey = (String) request.apiKey;
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey);
        }
        // Resources close in reverse order, so the gzip stream writes its trailer before the
        // connection stream closes.
        try (OutputStream outputStream = connection.getOutputStream();
             GZIPOutputStream gzipStream = new GZIPOutputStream(outputStream)) {
            EncoderHolder encoderHolder = backend.encoderHolder;
            LogBatch body = (LogBatch) request.body;
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(gzipStream));
            JsonEncoderConfig config = (JsonEncoderConfig) encoderHolder.config;
            JsonValueWriter valueWriter = new JsonValueWriter(bufferedWriter, config.objectEncoders, config.valueEncoders, config.defaultEncoder, config.ignoreNullValues);
            valueWriter.encodeObject(body);
            valueWriter.finish();
            // The BufferedWriter is not a managed resource; without this flush its buffered JSON
            // would never reach the gzip stream.
            valueWriter.writer.flush();
        } catch (ConnectException | UnknownHostException e) {
            AppUtils.logError("CctTransportBackend", "Couldn't open connection, returning with 500", e);
            return new TransportResponse(500, null, 0L);
        } catch (EncodingException | IOException e) {
            AppUtils.logError("CctTransportBackend", "Couldn't encode request, returning with 400", e);
            return new TransportResponse(400, null, 0L);
        }
        // Only the body write is guarded. An IOException from reading the status or the response
        // propagates to the caller.
        int responseCode = connection.getResponseCode();
        String statusTag = "TRuntime." + "CctTransportBackend";
        if (Log.isLoggable(statusTag, 4)) {
            Log.i(statusTag, String.format("Status Code: %d", Integer.valueOf(responseCode)));
        }
        AppUtils.logDebug(connection.getHeaderField("Content-Type"), "CctTransportBackend", "Content-Type: %s");
        AppUtils.logDebug(connection.getHeaderField("Content-Encoding"), "CctTransportBackend", "Content-Encoding: %s");
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            response = new TransportResponse(responseCode, new URL(connection.getHeaderField("Location")), 0L);
        } else {
            // Any other non-200 code is returned without reading a body, with nextRequestMillis 0.
            if (responseCode != 200) {
                return new TransportResponse(responseCode, null, 0L);
            }
            try (InputStream inputStream = connection.getInputStream();
                 InputStream bodyStream = "gzip".equals(connection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(inputStream) : inputStream) {
                long nextRequestMillis = LogResponse.parse(new BufferedReader(new InputStreamReader(bodyStream))).nextRequestMillis;
                response = new TransportResponse(responseCode, null, nextRequestMillis);
            }
        }
        return response;
    }

    @Override
    public void invoke(Object obj) {
        // Kind 2 records the playback error. Other kinds add the buffer counts to running totals,
        // so each event must be delivered once.
        switch (this.kind) {
            case 2:
                PlaybackException playbackException = (PlaybackException) this.target;
                ((PlaybackStatsCollector) ((PlaybackEventListener) obj)).playbackError = playbackException;
                break;
            default:
                BufferCounters counters = (BufferCounters) this.target;
                PlaybackStatsCollector collector = (PlaybackStatsCollector) ((PlaybackEventListener) obj);
                collector.droppedBufferTotal += counters.droppedBuffers;
                collector.skippedBufferTotal += counters.skippedBuffers;
                break;
        }
    }

    @Override // com.google.android.gms.tasks.OnSuccessListener
    public void onSuccess(Object obj) {
        V1.a((ConverterDispatcher) this.target, obj);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        switch (this.kind) {
            case 7:
                return FullscreenAdActivity.a((FullscreenAdActivity) this.target, view, insets);
            default:
                // Visible and stable insets are recombined on each pass. Only when either differs
                // from the stored value are both stored and the listener groups walked, last to
                // first.
                InsetsTracker tracker = (InsetsTracker) this.target;
                ArrayList listenerGroups = tracker.listenerGroups;
                InsetsImpl impl = insets.impl;
                Insets visibleInsets = Insets.combine(impl.getInsets(519), impl.getInsets(64));
                Insets stableInsets = Insets.combine(impl.getInsetsIgnoringVisibility(519), impl.getInsetsIgnoringVisibility(64));
                if (!visibleInsets.equals(tracker.visibleInsets) || !stableInsets.equals(tracker.stableInsets)) {
                    tracker.visibleInsets = visibleInsets;
                    tracker.stableInsets = stableInsets;
                    for (int groupIndex = listenerGroups.size() - 1; groupIndex >= 0; groupIndex--) {
                        ArrayList callbacks = ((InsetsListenerGroup) listenerGroups.get(groupIndex)).callbacks;
                        int lastIndex = callbacks.size() - 1;
                        if (lastIndex >= 0) {
                            throw Strings.elementException(callbacks, lastIndex);
                        }
                    }
                }
                // The insets are passed on unchanged.
                return insets;
        }
    }

    @Override // com.google.android.gms.tasks.Continuation
    public Object then(Task task) throws Exception {
        return (Task) ((Callable) this.target).call();
    }

    public TaggedHandler(PlaybackEventSource eventSource, Object obj, int kind) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public long toSampleIndex(long timeUs) {
        StreamMetadata streamMetadata = (StreamMetadata) this.target;
        return DeviceInfo.constrain(timeUs * streamMetadata.sampleRate / 1000000L, 0L, streamMetadata.totalSamples - 1L);
    }
