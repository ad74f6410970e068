/*
 * Writes a fixed set of vpn_-prefixed Crashlytics custom keys from a HomeOfferSpec, and resets all
 * of them to empty strings. Both instance methods get the FirebaseCrashlytics singleton, wrap it
 * in a TaggedHandler and pass it to the companion helpers. reportVpnState does this only when
 * SwanApplication.appContext is non-null. Any RuntimeException or LinkageError along that path is
 * swallowed and not passed on to callers.
 */
package app.vpn.crypto

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenrivel.haloswan.SwanApplication
import java.util.Objects
import app.billing2.HomeOfferSpec
import app.telemetry.ExpiryCheck
import app.halo.handlers.TaggedHandler

/**
 * Merged helper chosen by type; type 1 is the VPN crash context of telemetry: it writes the
 * current attempt into Crashlytics custom keys and clears them. (The library roles stand in
 * leftout/app/vpn/crypto/ByteStringFactory.kt.)
 */
class ByteStringFactory(@JvmField val type: Int) : ExpiryCheck {

    companion object {

        @JvmStatic
        fun resetVpnFields(crashlytics: TaggedHandler) {
            crashlytics.setCrashKey("vpn_attempt_id", "")
            crashlytics.setCrashKey("vpn_node_uid", "")
            crashlytics.setCrashKey("vpn_protocol", "")
            crashlytics.setCrashKey("vpn_core_path", "")
            crashlytics.setCrashKey("vpn_core_version", "")
            crashlytics.setCrashKey("vpn_runtime_mode", "")
            crashlytics.setCrashKey("vpn_config_fingerprint", "")
            crashlytics.setCrashKey("vpn_flow_id", "")
            crashlytics.setCrashKey("vpn_connection_id", "")
            crashlytics.setCrashKey("vpn_origin_app_version", "")
            crashlytics.setCrashKey("vpn_origin_app_build", "")
        }

        @JvmStatic
        fun fillVpnFields(l: HomeOfferSpec, handler: TaggedHandler) {
            // vpn_attempt_id is written as empty first and then again last with planId, so planId
            // is the value that remains.
            handler.setCrashKey("vpn_attempt_id", "")
            handler.setCrashKey("vpn_node_uid", l.productId)
            handler.setCrashKey("vpn_protocol", l.priceText)
            handler.setCrashKey("vpn_core_path", l.currencyCode)
            handler.setCrashKey("vpn_core_version", l.billingPeriod)
            handler.setCrashKey("vpn_runtime_mode", l.displayTitle)
            handler.setCrashKey("vpn_config_fingerprint", l.episodeId)
            handler.setCrashKey("vpn_flow_id", l.replacementKind)
            handler.setCrashKey("vpn_connection_id", l.subtitle)
            handler.setCrashKey("vpn_origin_app_version", l.footer)
            // identity is cast to String?, so a non-string value throws ClassCastException, which
            // the caller's RuntimeException handler absorbs.
            handler.setCrashKey("vpn_origin_app_build", l.identity as String?)
            handler.setCrashKey("vpn_attempt_id", l.planId)
        }
    }

    override fun clear() {
        try {
            val instance = FirebaseCrashlytics.getInstance()
            // A null instance raises NullPointerException, which is caught below, so the reset is
            // skipped and nothing is thrown.
            Objects.requireNonNull(instance)
            resetVpnFields(TaggedHandler(instance, 14))
        } catch (e: RuntimeException) {
        } catch (e: LinkageError) {
        }
    }

    override fun reportVpnState(l: HomeOfferSpec) {
        val context: Context? = SwanApplication.appContext
        if (context != null) {
            try {
                val instance = FirebaseCrashlytics.getInstance()
                Objects.requireNonNull(instance)
                fillVpnFields(l, TaggedHandler(instance, 14))
            } catch (e: RuntimeException) {
            } catch (e: LinkageError) {
            }
        }
    }

}
