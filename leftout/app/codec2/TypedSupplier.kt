// Lines moved out of src/main/java/app/codec2/TypedSupplier.kt: the library roles that no app code
// constructs (GMS measurement flag suppliers, selectors 9 to 29; the preference summary provider; the Glide
// GIF encoder; the MediaCodec adapter factory; the CreationExtras key text of selector 3; PerfLogger's
// logger delegate), with the interfaces and imports they used. Not compiled.

import android.media.MediaCodec
import android.os.Bundle
import android.text.TextUtils
import androidx.core.widget.g
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.e_2
import b7.FrameLoader
import b7.GifDrawable
import bd.SyncCodecAdapter
import c9.CodecAdapter
import c9.CodecAdapterFactory
import app.config.EntryLookup
import codec.options.Options
import codec.options.StrategyEncoder
import com.bumptech.glide.load.EncodeStrategy
import com.google.android.gms.internal.measurement.zzagy
import com.google.android.gms.internal.measurement.zzags
import com.google.android.gms.internal.measurement.zzahe
import com.google.android.gms.internal.measurement.zzahq
import com.google.android.gms.internal.measurement.zzaic
import com.google.android.gms.measurement.internal.zzfy
import com.fenrivel.haloswan.R
import ea.AssertUtil
import java.io.File
import java.io.IOException
import k7.ByteBufferIo
import q6.Resource

/**
 * An instance's selector changes only what zza and toString return; the encoder, summary and
 * codec-factory methods ignore it and act the same for every instance.
 */
class TypedSupplier(val selector: Int) : g, CoreCallbackHandler, e_2, EntryLookup, StrategyEncoder, CodecAdapterFactory {

    // Reading zzfy.a first makes sure zzfy is initialised before the flag is read
    override fun zza(): Any? = when (selector) {
        // Selectors 9 and 10 are the only branches that read their value without first touching
        // zzfy.a.
        9 -> zzagy.zzb()
        10 -> zzahq.zza()
        11 -> { zzfy.a; zzags.zzn() }
        12 -> { zzfy.a; zzahe.zzc() }
        // Selectors 13, 17, 25 and the else branch narrow their result with toInt(), so those
        // suppliers yield an Int.
        13 -> { zzfy.a; zzags.zzam().toInt() }
        14 -> { zzfy.a; zzags.zzaw() }
        15 -> { zzfy.a; zzags.zzP() }
        16 -> { zzfy.a; zzags.zzW() }
        17 -> { zzfy.a; zzags.zzM().toInt() }
        18 -> { zzfy.a; zzags.zzU() }
        19 -> { zzfy.a; zzags.zzK() }
        20 -> { zzfy.a; zzags.zzax() }
        21 -> { zzfy.a; zzags.zzi() }
        22 -> { zzfy.a; zzags.zzX() }
        23 -> { zzfy.a; zzags.zzh() }
        24 -> { zzfy.a; zzags.zzar() }
        25 -> { zzfy.a; zzags.zzv().toInt() }
        26 -> { zzfy.a; zzaic.zza() }
        27 -> { zzfy.a; zzaic.zze() }
        // Selector 29, and any selector not listed here (3, for example), falls through to the
        // else branch below.
        28 -> { zzfy.a; zzaic.zzc() }
        else -> { zzfy.a; zzags.zzs().toInt() }
    }

    /**
     * The options are ignored, and SOURCE is returned in every case, so Glide stores the data that
     * write copies out rather than a re-encoded image.
     */
    override fun getEncodeStrategy(options: Options?): EncodeStrategy {
        return EncodeStrategy.SOURCE
    }

    override fun c(preference: Preference): CharSequence? {
        // The cast throws ClassCastException for any preference that is not an EditTextPreference.
        val editTextPreference: Preference = preference as EditTextPreference
        // No text is read here, so the summary is always the "not set" string
        return if (TextUtils.isEmpty(null)) {
            editTextPreference.b.getString(R.string.not_set)
        } else null
    }

    override fun write(resource: Any?, file: File?, options: Options?): Boolean {
        // The resource must wrap a GifDrawable, or this cast throws before the try block is
        // reached.
        val gifDrawable = (resource as Resource<GifDrawable?>).get() as GifDrawable
        try {
            // asReadOnlyBuffer shares the decoder's bytes but keeps its own position, so writing
            // the file does not move the decoder's buffer.
            ByteBufferIo.write((gifDrawable.state.frameLoader as FrameLoader).decoder.data.asReadOnlyBuffer(), file)
            return true
        } catch (e: IOException) {
            if (Log.isLoggable("GifEncoder", Log.WARN)) {
                Log.w("GifEncoder", "Failed to encode GIF drawable data", e)
            }
            return false
        }
    }

    @Throws(IOException::class)
    override fun openCodec(codecConfig: c9.CodecConfig?): CodecAdapter {
        // The codec is declared outside the try block so the catch can release it if configure or
        // start fails. If createCodec itself throws, the codec stays null and nothing is released.
        var codec: MediaCodec? = null
        try {
            // A null config throws NullPointerException here, before any codec exists.
            codec = createCodec(codecConfig!!)
            AssertUtil.beginSection("configureCodec")
            // Flags 0 configures the codec as a decoder. MediaCodec requires configure before
            // start.
            codec.configure(codecConfig.format, codecConfig.surface, codecConfig.crypto, /* flags= */0)
            AssertUtil.endSection()
            AssertUtil.beginSection("startCodec")
            codec.start()
            AssertUtil.endSection()
            return SyncCodecAdapter(codec)
        } catch (e: Exception) {
            if (codec != null) {
                codec.release()
            }
            // The exception is rethrown after cleanup, so callers still see the failure.
            throw e
        }
    }

    override fun toString(): String {
        return when (selector) {
            // Only selector 3 gets custom text. For example, a hashCode of 255 gives
            // "CreationExtras.Key@ff<Bundle>".
            3 -> "CreationExtras.Key@" + hashCode().toString(16) + "<" + Bundle::class.simpleName + ">"
            else -> super.toString()
        }
    }

    companion object {
        var current: TypedSupplier? = null
        var fallback: TypedSupplier? = null

        /**
         * One shared instance exists for each selector from 9 to 29.
         */
        val SELECTOR_9 = TypedSupplier(9)
        val SELECTOR_10 = TypedSupplier(10)
        val SELECTOR_11 = TypedSupplier(11)
        val SELECTOR_12 = TypedSupplier(12)
        val SELECTOR_13 = TypedSupplier(13)
        val SELECTOR_14 = TypedSupplier(14)
        val SELECTOR_15 = TypedSupplier(15)
        val SELECTOR_16 = TypedSupplier(16)
        val SELECTOR_17 = TypedSupplier(17)
        val SELECTOR_18 = TypedSupplier(18)
        val SELECTOR_19 = TypedSupplier(19)
        val SELECTOR_20 = TypedSupplier(20)
        val SELECTOR_21 = TypedSupplier(21)
        val SELECTOR_22 = TypedSupplier(22)
        val SELECTOR_23 = TypedSupplier(23)
        val SELECTOR_24 = TypedSupplier(24)
        val SELECTOR_25 = TypedSupplier(25)
        val SELECTOR_26 = TypedSupplier(26)
        val SELECTOR_27 = TypedSupplier(27)
        val SELECTOR_28 = TypedSupplier(28)
        val SELECTOR_29 = TypedSupplier(29)

        @JvmStatic
        @Throws(IOException::class)
        fun createCodec(codecConfig: c9.CodecConfig): MediaCodec {
            val name = codecConfig.codecInfo.name
            AssertUtil.beginSection("createCodec:$name")
            val codec = MediaCodec.createByCodecName(name)
            AssertUtil.endSection()
            return codec
        }
    }
}
