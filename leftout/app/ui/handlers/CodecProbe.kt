/*
 * Groups many small callbacks into one class; the constructor's type value changes how some of
 * them behave. Type 5 makes media sources come from asset descriptors, and type 12 changes
 * toString. Codec queries go straight to MediaCodecList. Profile-install result codes are turned
 * into names and logged. Retry policies come from a fixed default that ends one hour ahead, and
 * stack traces are shortened by folding repeated frame blocks. No state is kept beyond type, so
 * the methods can be called in any order.
 */
package app.ui.handlers

import android.content.res.AssetFileDescriptor
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.os.ParcelFileDescriptor
import android.util.Log
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import app.config.ExecutorHolder
import b8.ComponentHolder
import app.auth.nativeflow.RequestContext
import app.base2.ExceptionLogger
import org.json.JSONObject
import q6.JitterConfig
import w2.Logger2
import w4.Disposable
import w5.Backoff
import x6.Receiver
import xk.Listener2
import xn.Buffer2
import xn.Path2
import yd.PolicyFactory
import yd.RetryPolicy
import yn.ByteStringConstants
import zd.Callback
import java.io.File
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.Executors

class CodecProbe(@JvmField val type: Int) : UserMessagingPlatform.OnConsentFormLoadFailureListener,
    Logger2,
    Disposable,
    OnUserEarnedRewardListener,
    Receiver,
    PolicyFactory,
    ComponentHolder,
    Callback,
    Listener2 {

    /**
     * True only for the exact pair of feature "secure-playback" and MIME type "video/avc";
     * capabilities are not consulted, and a null s or s1 gives false.
     */
    override fun isSecurePlaybackAvc(s: String?, s1: String?, capabilities: MediaCodecInfo.CodecCapabilities): Boolean {
        return "secure-playback" == s && "video/avc" == s1
    }

    override fun logCompressedProfile() {
        Log.d(
            "ProfileInstaller",
            "DIAGNOSTIC_PROFILE_IS_COMPRESSED",
        )
    }

    override fun isUnsupportedCodec(s: String?, capabilities: MediaCodecInfo.CodecCapabilities): Boolean = false

    override fun getCodecCount(): Int {
        return MediaCodecList.getCodecCount()
    }

    override fun accept(o: Any?) {}

    /**
     * Valid indexes run from 0 until getCodecCount(); both calls read the platform codec list
     * directly, with nothing cached here.
     */
    override fun getCodecInfo(i: Int): MediaCodecInfo {
        return MediaCodecList.getCodecInfoAt(i)
    }

    override fun logInstallResult(i: Int, o: Any?) {
        // Codes 1–8, 10 and 11 have names; any other code, including 9, logs an empty message.
        val str = when (i) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        val str_ = str
        // Only the three failure results log at error level, and o is then cast to Throwable?, so
        // for these codes o must be a Throwable or null.
        if (i == 6 || i == 7 || i == 8) {
            Log.e(
                "ProfileInstaller",
                str_,
                o as Throwable?,
            )
        } else {
            Log.d(
                "ProfileInstaller",
                str_,
            )
        }
    }

    override fun shouldSkipInstall(): Boolean {
        return false
    }

    override fun get(): Any {
        // Each call builds a new single-thread executor, so callers do not share a thread between
        // calls.
        return ExecutorHolder(Executors.newSingleThreadExecutor(), 2)
    }

    override fun createPolicy(e: RequestContext, json: JSONObject): RetryPolicy {
        // The JSON is not read; every request context gets the same default policy.
        return createDefaultPolicy(e)
    }

    // Collapses repeated blocks of frames, keeping at most ten copies of each run
    override fun trimStackTrace(elements: Array<StackTraceElement>): Array<StackTraceElement> {
        // seen maps a frame to the index of its latest occurrence, so src - prevIndex gives the
        // length of the block that may be repeating.
        val seen = HashMap<StackTraceElement, Int>()
        val result = arrayOfNulls<StackTraceElement>(elements.size)
        // copies counts how many times the current block has been emitted, including the first
        // time. Example: [A,B] repeated 12 times (24 frames) emits ten blocks, so 20 frames are
        // kept.
        var copies = 1
        var dest = 0
        var src = 0

        while (src < elements.size) {
            val e = elements[src]
            val prevIndex = seen[e]

            if (prevIndex != null) {
                val blockLen = src - prevIndex
                // A candidate block that would run past the end of the array is treated as
                // ordinary frames.
                if (src + blockLen <= elements.size) {
                    var matches = true
                    for (offset in 0 until blockLen) {
                        if (elements[prevIndex + offset] != elements[src + offset]) {
                            matches = false
                            break
                        }
                    }
                    if (matches) {
                        // Blocks that match but come after the tenth copy are skipped: src moves
                        // forward while dest stays put.
                        if (copies < 10) {
                            System.arraycopy(
                                elements,
                                src,
                                result,
                                dest,
                                blockLen,
                            )
                            dest += blockLen
                            copies += 1
                        }
                        seen[e] = src
                        src += blockLen
                        continue
                    }
                }
            }
            seen[e] = src
            result[dest] = elements[src]
            dest += 1
            // Any frame emitted on its own ends the run, so a later repeat starts counting again
            // from one.
            copies = 1
            src += 1
        }

        val trimmed = arrayOfNulls<StackTraceElement>(dest)
        System.arraycopy(
            result,
            0,
            trimmed,
            0,
            dest,
        )

        // When nothing was dropped (including an empty input), the original array is returned
        // rather than the copy. The cast is sound because indexes 0 until dest were all filled.
        @Suppress("UNCHECKED_CAST")
        return if (dest < elements.size) trimmed as Array<StackTraceElement> else elements
    }

    @Throws(IOException::class)
    override fun setExtractorSource(extractor: MediaExtractor, o: Any?) {
        // For any type other than 5, o must be a ParcelFileDescriptor; type 5 expects an
        // AssetFileDescriptor so that only its offset and length slice is read.
        if (type != 5) {
            extractor.setDataSource((o as ParcelFileDescriptor).fileDescriptor)
        } else {
            (o as AssetFileDescriptor).run {
                extractor.setDataSource(fileDescriptor, startOffset, length)
            }
        }
    }

    override fun setRetrieverSource(retriever: MediaMetadataRetriever, o: Any?) {
        if (type != 5) {
            retriever.setDataSource((o as ParcelFileDescriptor).fileDescriptor)
        } else {
            (o as AssetFileDescriptor).run {
                retriever.setDataSource(fileDescriptor, startOffset, length)
            }
        }
    }

    override fun onConsentFormLoadFailure(error: FormError) {
        val invoke1 =
            "presentForm requestConsentInfoUpdate--->".plus("${error.errorCode}: ${error.message}")
        val level = ExceptionLogger.DEFAULT_LEVEL
    }

    override fun onUserEarnedReward(item: RewardItem) {
        val int = item.amount
        val string = item.type
    }

    override fun toString(): String {
        // Type 12 gives a fixed name; every other type uses the default identity string.
        return if (type == 12) "EmptyConsumer" else super.toString()
    }

    companion object {
        @JvmStatic
        fun createDefaultPolicy(e: RequestContext): RetryPolicy {
            val backoff = Backoff(8)
            val jitter = JitterConfig(
                true,
                false,
                false,
            )
            // The first argument is a timestamp 3,600,000 ms (one hour) after the call, so each
            // policy depends on when it is created.
            return RetryPolicy(
                System.currentTimeMillis() + 3_600_000L,
                backoff,
                jitter,
                10.0,
                1.2,
                60,
            )
        }

        @JvmStatic
        fun toPath(s: String): Path2 {
            val buffer = Buffer2()
            // The string goes into the buffer as UTF-8 before conversion; toPathFromFile reuses
            // this path through File.toString().
            buffer.writeUtf8(s)
            return ByteStringConstants.toPath(buffer, false)
        }

        @JvmStatic
        fun toPathFromFile(file: File): Path2 = Companion.toPath(file.toString())
    }
}
