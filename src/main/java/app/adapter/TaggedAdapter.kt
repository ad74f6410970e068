/*
 * Turns an ad network paid event into analytics logging: onPaidEvent reads the
 * InterstitialAdLoader in delegate, stores the converted revenue, currency and precision on its
 * adSlot object, then logs through VpnAnalytics. Those fields are written before either bundle is
 * built, so both events carry the same values.
 */
package app.adapter

import app.ads.InterstitialAdLoader
import app.callbacks.VpnAnalytics
import android.os.Bundle
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener
import app.base2.ExceptionLogger

/**
 * Shared callback implementation: [kind] selects which behaviour the shared methods use,
 * [delegate] holds the object they act on. Kind 13 is the paid-event (ad revenue) listener of an
 * interstitial, with its InterstitialAdLoader as delegate.
 */
class TaggedAdapter(
    var delegate: Any?,
    val kind: Int
) : OnPaidEventListener {

    /**
     * Leaves delegate null, so it must be assigned before onPaidEvent runs, since that method
     * casts it to InterstitialAdLoader.
     */
    constructor(kind: Int, flag: Boolean) : this(null, kind)

    override fun onPaidEvent(adValue: AdValue) {
        val adLoader = delegate as InterstitialAdLoader
        val adInfo = adLoader.adSlot
        // Micros to whole currency units, e.g. 1,500,000 micros gives 1.5.
        adInfo.adValue = adValue.valueMicros.toDouble() * 1.0 / 1000000.0
        adInfo.adCurrency = adValue.currencyCode
        adInfo.adSlot = adValue.precisionType
        adInfo.toString()
        adValue.currencyCode
        adValue.valueMicros
        ExceptionLogger.DEFAULT_LEVEL
        val analytics = VpnAnalytics.analytics
        // The extra event fires only for type 2 slots whose name starts with "vpn" and contains
        // "admob", such as "vpn_admob_inter".
        if (adInfo.adType == 2 && adInfo.adName.contains("admob") && adInfo.adName.startsWith("vpn")) {
            val params1 = Bundle()
            VpnAnalytics.putVpsBasicParams(params1)
            VpnAnalytics.putAdTag(params1, adInfo)
            params1.putDouble("value", adInfo.adValue)
            params1.putString("currency", adInfo.adCurrency)
            VpnAnalytics.logEventRaw(params1, "app_ad_show_paid")
        }
        // Logged for every paid event, whatever the slot type or name.
        val params2 = Bundle()
        VpnAnalytics.putVpsParams(params2)
        VpnAnalytics.putAdParams(params2, adInfo)
        params2.putDouble("value", adInfo.adValue)
        params2.putString("currency", adInfo.adCurrency)
        params2.putInt("precision_type", adInfo.adSlot)
        VpnAnalytics.logVpnEvent(params2, "vpn_ad_show_paid")
    }

    companion object {
        /**
         * Volatile makes a write to instance visible to other threads.
         */
        @Volatile
        @JvmField
        var instance: TaggedAdapter? = null
    }
}
