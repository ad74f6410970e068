/*
 * Translates the Vungle SDK's interstitial ad callbacks into calls on the mediation SDK's
 * interstitial listener given to the constructor, logging each event first. Load success, load
 * failure, impression, end, click and play failure each forward to one mediation callback, while
 * ad start and leaving the application are only logged.
 */
package com.ironsource.adapters.vungle.interstitial

import com.ironsource.adapters.vungle.VungleAdapter
import com.ironsource.mediationsdk.logger.IronLog
import com.vungle.ads.BaseAd
import com.vungle.ads.InterstitialAdListener
import com.vungle.ads.VungleError

class VungleInterstitialListener(
    private val listener: com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener,
) : InterstitialAdListener {

    override fun onAdLoaded(baseAd: BaseAd) {
        val creativeId = baseAd.creativeId
        IronLog.ADAPTER_CALLBACK.verbose("creativeId = ${creativeId ?: ""}")
        // A null or empty creativeId reports a plain success; otherwise it is passed under the key
        // "creativeId", so creativeId "abc" yields onAdLoadSuccess(mapOf("creativeId" to "abc")).
        if (creativeId.isNullOrEmpty()) {
            listener.onAdLoadSuccess()
        } else {
            listener.onAdLoadSuccess(mapOf("creativeId" to creativeId))
        }
    }

    override fun onAdStart(baseAd: BaseAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
    }

    override fun onAdImpression(baseAd: BaseAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        // The ad is reported as opened at impression time, not at onAdStart.
        listener.onAdOpened()
    }

    override fun onAdEnd(baseAd: BaseAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClosed()
    }

    override fun onAdClicked(baseAd: BaseAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClicked()
    }

    override fun onAdLeftApplication(baseAd: BaseAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
    }

    override fun onAdFailedToLoad(
        baseAd: BaseAd,
        adError: VungleError,
    ) {
        IronLog.ADAPTER_CALLBACK.error("Failed to load, errorCode = ${adError.code}, errorMessage = ${adError.errorMessage}")
        // VungleAdapter.getLoadErrorType picks the error type from the Vungle error; the code and
        // message pass through unchanged.
        listener.onAdLoadFailed(VungleAdapter.getLoadErrorType(adError), adError.code, adError.errorMessage)
    }

    override fun onAdFailedToPlay(
        baseAd: BaseAd,
        adError: VungleError,
    ) {
        IronLog.ADAPTER_CALLBACK.error("Failed to play, errorCode = ${adError.code}, errorMessage = ${adError.errorMessage}")
        // Show failures carry only the code and message, with no error type.
        listener.onAdShowFailed(adError.code, adError.errorMessage)
    }
}
