/*
 * Builds several platform-facing objects from one held Context: MediaCodec adapters chosen by API
 * level, file-based resource fetchers, drawables, an HSDP deep-link service and a database open
 * helper. Each override is a separate entry point called through its own interface. They share no
 * state beyond the context, except that createLoader hands this same instance to every fetcher it
 * makes. Nothing here caches a result, so each call builds a fresh object.
 */
package app.factory

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import app.adapters.CacheGuard
import app.adapters.CacheIo
import app.adapters.DispatchHolder
import app.base.TypedHolder
import app.media.AppHelper
import app.media.mp4.OpenHelperCallback
import app.util.AppUtils
import com.google.android.gms.internal.playcore_hsdp.zzg
import com.google.android.play.core.hsdp.service.HsdpDeepLinkServiceFactory
import g5.OpenHelper
import g5.OpenHelperFactory
import i2.ProbeSession
import java.io.IOException
import u6.FetchRequest
import u6.FileFetcher
import u6.ResourceCloser
import u6.ResourceFetcher
import u6.ResourceLoaderFactory
import w2.AdapterFactory

class ContextFactory(val context: Context) :
    zzg,                       // HSDP deep-link service supplier
    ResourceLoaderFactory,     // drawable resource loader
    ResourceCloser,            // drawable opening and closing
    AdapterFactory,            // MediaCodec adapter creation
    OpenHelperFactory          // database open helper
{
    @Throws(IOException::class)
    override fun createCodecAdapter(request: w2.CodecRequest): w2.CodecAdapter {
        // The asynchronous adapter is used on API 31 and above, or on API 28 to 30 when the device
        // reports the tv_screen system feature. For example, API 29 without that feature falls
        // through to AppHelper's decoder, as does any level below 23.
        if (CacheIo.sdkInt >= 23 &&
            (CacheIo.sdkInt >= 31 || (
                CacheIo.sdkInt >= 28 && context.packageManager.hasSystemFeature("com.amazon.hardware.tv_screen")
            ))) {
            // The track type comes from the format's sample MIME type and selects what
            // DispatchHolder builds; it also names the type in the log line.
            val trackType: Int = ProbeSession.getTrackType(request.format.sampleMimeType)
            CacheGuard.log("DMCodecAdapterFactory", "Creating an asynchronous MediaCodec adapter for track type " + CacheIo.trackTypeName(
                trackType
            ))
            val adapterFactory: DispatchHolder = DispatchHolder(trackType)
            return adapterFactory.createCodec(request)
        }
        return AppHelper().createDecoder(request)
    }

    // The request argument is ignored: each call returns a new FileFetcher bound to the held
    // context and to this factory.
    override fun createLoader(request: FetchRequest?): ResourceFetcher {
        return FileFetcher(context, this)
    }

    // The res argument is unused; the drawable is resolved through the held context, which fills
    // both context parameters of AppUtils.loadDrawable.
    override fun loadDrawable(id: Int, theme: Resources.Theme?, res: Resources): Drawable? {
        return AppUtils.loadDrawable(context, context, id, theme)
    }

    override fun releaseDrawable(resource: Any?) {
        // Drawables hold nothing to close; only the type is checked
        val drawable = resource as Drawable?
    }

    override fun zza(): Any? {
        return HsdpDeepLinkServiceFactory.`_lambda$createInternal$1`(context)
    }

    override fun getDrawableClass(): Class<*> {
        return Drawable::class.java
    }

    // Reads the database name from extra and the callback from source. It then repacks them with
    // the context into a TypedHolder whose closed flag is true, and unpacks that holder into the
    // framework helper.
    override fun createOpenHelper(factory: TypedHolder): OpenHelper {
        val name: String? = factory.extra as String?
        val callback: OpenHelperCallback = factory.source as OpenHelperCallback
        // The helper is created in the no-backup directory, which needs a database name
        require(!(name.isNullOrEmpty())) { "Must set a non-null database name to a configuration that uses the no backup directory." }
        val config: TypedHolder = TypedHolder(context, name, callback, true)
        return h5.FrameworkOpenHelper(
            config.target as Context,
            config.extra as String,
            config.source as OpenHelperCallback,
            config.closed
        )
    }
}
