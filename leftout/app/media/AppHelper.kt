// Lines moved out of src/main/java/app/media/AppHelper.kt: the roles that no app code uses and
// that need the libraries' hidden internals (an ExoPlayer clock/extractor factory, the Credentials
// provider lookup, Crashlytics settings parsing, MediaCodec adapter and Glide loader factories, UMP
// consent failure logging, the Okio watchdog queue), with the interface list and imports they used.
// The Rx error-consumer role (accept) stays in the build. Not compiled.

import android.app.Activity
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.CancellationSignal
import android.os.Trace
import androidx.constraintlayout.widget.v_2
import androidx.credentials.a_2
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError
import app.auth.nativeflow.RequestContext
import app.base2.ExceptionLogger
import app.network.MediaDecoderAdapter
import app.collect.ByteArrays
import app.concurrent.WatchdogThread
import app.credentials.ProviderFactory
import app.probe.CredentialCallback
import app.credentials.core.CredentialRequest
import app.credentials.core.ProviderController
import app.events.EventCallback
import app.extractor.SeekMapListener
import app.extractor.StreamInput
import app.extractor.UnseekableMap
import app.helpers.EdgeToEdgeHelper
import app.imaging.ByteBufferSource
import app.imaging.Receiver
import app.loader.DelegatingFetcher
import app.loader.FetchRequest
import app.loader.ResourceFetcher
import app.loader.ResourceLoaderFactory
import app.loader.UrlModel
import app.mediacodec.CodecAdapter
import app.mediacodec.CodecAdapterFactory
import app.mediacodec.CodecConfig
import app.ogg.PageSeeker
import app.reports.JitterConfig
import app.rx.Interceptor
import app.settings.PolicyFactory
import app.settings.RetryPolicy
import app.timeout.Timeout
import app.work.Backoff
import io.reactivex.exceptions.OnErrorNotImplementedException
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import org.json.JSONObject


/**
 * Gathers several independent callback and factory roles behind one class; the overrides share no
 * instance state, and the companion object holds the static helpers for the timeout watchdog queue
 * and for creating a named MediaCodec, which createDecoder calls.
 */
class AppHelper : ResourceLoaderFactory, ConsentInformation.OnConsentInfoUpdateFailureListener, CodecAdapterFactory, Receiver, PolicyFactory, Interceptor,
    PageSeeker,
    EventCallback {
    override fun createClock(): SeekMapListener {
        return UnseekableMap(-9223372036854775807L)
    }


    override fun onProgress(percent: Long) {
    }

    /**
     * Returns -1 at once without reading from input, so no bytes are consumed from the stream.
     */
    override fun readBytes(input: StreamInput): Long {
        return -1
    }

    /**
     * Chooses one provider controller and hands it the whole request with the caller's executor
     * and callback; when no controller is found, the callback gets a
     * GetCredentialProviderConfigurationException instead of the call throwing.
     */
    fun getCredential(
        activity: Activity,
        request: CredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialCallback
    ) {
        val helper: ProviderFactory =
            ProviderFactory(activity)
        var credManCredentialProviderController: ProviderController? = null
        // One clear-restore option anywhere in the list is enough to force the fallback provider,
        // even on API 34 and above where the framework controller would otherwise be tried.
        if (request.credentialOptions.any { it.type == "androidx.credentials.TYPE_CLEAR_RESTORE_CREDENTIAL" }) {
            credManCredentialProviderController = helper.fallbackProvider()
        } else {
            for (credentialOption in request.credentialOptions) {
            }
            if (Build.VERSION.SDK_INT >= 34) {
                // The framework controller is built from helper.context, so that context must be
                // an Activity or the cast throws; it is kept only when isAvailableOnDevice()
                // reports true, otherwise the fallback provider is used.
                val frameworkController =
                    a_2(helper.context as Activity)
                credManCredentialProviderController =
                    if (frameworkController.isAvailableOnDevice()) frameworkController else null
                credManCredentialProviderController =
                    if (credManCredentialProviderController != null) credManCredentialProviderController else helper.fallbackProvider()
            } else if (Build.VERSION.SDK_INT <= 33) {
                credManCredentialProviderController = helper.fallbackProvider()
            } else {
                credManCredentialProviderController = null
            }
        }

        // A null controller from any branch leads to the failure callback rather than an exception
        // thrown to the caller.
        if (credManCredentialProviderController != null) {
            credManCredentialProviderController.onGetCredential(
                activity, request,
                cancellationSignal, executor, callback
            )
        } else {
            callback.onFailure(
                GetCredentialProviderConfigurationException(
                    "getCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added"
                )
            )
        }
    }

    /**
     * Every field except features is read with an optX default, so a settings object holding only
     * features still yields a policy: upload rate 10.0 per minute, backoff base 1.2, a 60-second
     * step, 8 exceptions per session and an expiry one hour from now.
     */
    override fun parseSettings(requestContext: RequestContext, json: JSONObject): RetryPolicy {
        val settingsVersion = json.optInt("settings_version", 0)
        val cacheDuration = json.optInt("cache_duration", 3600)
        val onDemandUploadRatePerMinute = json.optDouble("on_demand_upload_rate_per_minute", 10.0)
        val onDemandBackoffBase = json.optDouble("on_demand_backoff_base", 1.2)
        val onDemandBackoffStepDurationSeconds =
            json.optInt("on_demand_backoff_step_duration_seconds", 60)
        val sessionData: JSONObject?
        val exceptionsPerSession = if (json.has("session")) {
            sessionData = json.getJSONObject("session")
            sessionData.optInt(
                "max_custom_exception_events",
                8
            )
        } else {
            sessionData = JSONObject()
            sessionData.optInt(
                "max_custom_exception_events",
                8
            )
        }
        val sessionSettings =
            Backoff(exceptionsPerSession)
        // Unlike the other fields, features is required: getJSONObject throws JSONException when
        // the key is missing, while the three flags inside default to true, false and false.
        val featuresJson = json.getJSONObject("features")
        val collectReportsEnabled = featuresJson.optBoolean("collect_reports", true)
        val collectAnrsEnabled = featuresJson.optBoolean("collect_anrs", false)
        val collectBuildIdEnabled = featuresJson.optBoolean("collect_build_ids", false)
        val featureFlags: JitterConfig = JitterConfig(
            collectReportsEnabled,
            collectAnrsEnabled, collectBuildIdEnabled
        )
        // An explicit expires_at wins; otherwise expiry is now plus cache_duration seconds, and
        // multiplying by 1000L widens to Long first, so 3600 gives now + 3,600,000 ms without Int
        // overflow.
        val expiresAt: Long = if (json.has("expires_at")) {
            json.optLong("expires_at")
        } else {
            System.currentTimeMillis() + cacheDuration * 1000L
        }
        return RetryPolicy(
            expiresAt, sessionSettings, featureFlags,
            onDemandUploadRatePerMinute, onDemandBackoffBase, onDemandBackoffStepDurationSeconds
        )
    }

    override fun setSource(mediaExtractor: MediaExtractor, byteBuffer: Any?) {
        // The extractor reads from the buffer wrapped in a ByteBufferSource; the cast throws if
        // the argument is null or not a ByteBuffer.
        val player = byteBuffer as ByteBuffer
        mediaExtractor.setDataSource(ByteBufferSource(player))
    }

    @Throws(IOException::class)
    override fun createDecoder(codecInfo: CodecConfig): CodecAdapter {
        // Declared outside the try so the catch can release a codec that was created but failed in
        // configure or start; if createCodec itself throws, codec is still null and nothing is
        // released.
        var codec: MediaCodec? = null
        try {
            codec = createCodec(codecInfo)
            Trace.beginSection("configureCodec")
            codec.configure(codecInfo.format, codecInfo.surface, codecInfo.crypto, 0)
            Trace.endSection()
            Trace.beginSection("startCodec")
            codec.start()
            Trace.endSection()
            // Only a codec that was both configured and started is wrapped; any exception releases
            // it and is rethrown unchanged to the caller.
            return MediaDecoderAdapter(codec)
        } catch (e: Exception) {
            if (codec != null) {
                codec.release()
            }

            throw e
        }
    }

    override fun createLoader(requestInput: FetchRequest): ResourceFetcher {
        val delegate = requestInput.build(
            UrlModel::class.java,
            InputStream::class.java
        )
        return DelegatingFetcher(delegate, 1)
    }

    override fun setDataSourceBuffer(retriever: MediaMetadataRetriever, byteBuffer: Any?) {
        // Same wrapping as setSource, but for a metadata retriever; a null buffer fails at the !!
        // with a NullPointerException.
        val player = byteBuffer as ByteBuffer?
        retriever.setDataSource(ByteBufferSource(player!!))
    }

    override fun onConsentInfoUpdateFailure(consentError: FormError) {
        "presentForm requestConsentInfoUpdate--->" + consentError.errorCode + ": " + consentError.message
        val level = ExceptionLogger.DEFAULT_LEVEL
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        @JvmStatic
        fun scheduleTimeout(node: Timeout) {
            val watchdog: v_2 = Timeout.queue
            if (Timeout.head == null) {
                Timeout.head = Timeout()
                val thread = WatchdogThread("Okio Watchdog")
                thread.setDaemon(true)
                thread.start()
            }

            val now = System.nanoTime()
            val timeoutNanos = node.timeoutNanos
            val hasDeadline = node.hasDeadline
            // With both limits the sooner one wins: a 5 s timeout and a deadline 3 s away give
            // timeoutAt = now + 3 s; a node with neither fails with AssertionError, so callers
            // must set one before scheduling.
            if (timeoutNanos != 0L && hasDeadline) {
                // Use the earliest deadline from both timeouts, as the timeout of this node.
                node.timeoutAt = now + Math.min(
                    timeoutNanos,
                    node.deadlineNanoTime() - now
                )
            } else if (timeoutNanos != 0L) {
                node.timeoutAt = now + timeoutNanos
            } else if (hasDeadline) {
                node.timeoutAt = node.deadlineNanoTime()
            } else {
                throw AssertionError()
            }

            // The count is raised before the insert, and the array is doubled once the new count
            // reaches its length, so 8 slots become 16.
            val size = watchdog.c + 1
            watchdog.c = size
            val nodes = watchdog.d as Array<Timeout?>
            // Grow the heap storage when it is full.
            if (size == nodes.size) {
                val grown = arrayOfNulls<Timeout>(size * 2)
                ByteArrays.copyInto(nodes, grown, 0, 0, 0, 14)
                watchdog.d = grown
            }

            watchdog.b(size, node)

            // Only a node that lands in slot 1, the slot takeExpired reads as the earliest,
            // signals the waiting watchdog so it can shorten its wait; later nodes leave it
            // sleeping.
            if (node.index == 1) {
                Timeout.condition.signal()
            }
        }

        /**
         * Removes and returns the node at the head of the queue once it has timed out. Returns
         * [Timeout.head] if the queue stayed empty for the idle timeout, and `null` if the
         * caller should check again.
         */
        @JvmStatic
        @Throws(InterruptedException::class)
        fun takeExpired(): Timeout? {
            val watchdog: v_2 = Timeout.queue
            val node = (watchdog.d as Array<Timeout?>)[1]
            if (node == null) {
                // Wait for a node to get scheduled.
                val start = System.nanoTime()
                Timeout.condition.await(Timeout.IDLE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                // Both checks are needed: a signal or spurious wakeup before the full idle period,
                // or a node scheduled meanwhile, returns null so the caller loops instead of
                // treating the queue as idle.
                return if ((watchdog.d as Array<Timeout?>)[1] == null && System.nanoTime() - start >= Timeout.IDLE_TIMEOUT_NANOS) Timeout.head else null
            }

            val now = System.nanoTime()

            val waitNanos = node.timeoutAt - now

            // The head of the queue hasn't timed out yet. Await that.
            if (waitNanos > 0) {
                Timeout.condition.await(waitNanos, TimeUnit.NANOSECONDS)
                // Returning null rather than the node lets the caller re-check, because an earlier
                // node may have been scheduled while this thread waited.
                return null
            }

            // The head of the queue has timed out. Remove it.
            watchdog.f(node)
            node.state = 2
            return node
        }

        @JvmStatic
        @Throws(IOException::class)
        fun createCodec(codecInfo: CodecConfig): MediaCodec {
            // The codec is created by its exact name from codecInfo.info, and createByCodecName
            // throws IOException when that name cannot be instantiated; the trace section carries
            // the name.
            val name: String = codecInfo.info.name
            Trace.beginSection("createCodec:$name")
            val codec = MediaCodec.createByCodecName(name)
            Trace.endSection()
            return codec
        }
    }
}
