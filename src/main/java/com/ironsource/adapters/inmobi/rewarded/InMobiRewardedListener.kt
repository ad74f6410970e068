/*
 * Turns InMobi interstitial callbacks into LevelPlay rewarded video listener calls, and logs each
 * callback as it arrives. The adapter hands a new instance of this class to each
 * InMobiInterstitial it creates in loadAd. Load callbacks map onto load success or failure.
 * Impression, click, reward, dismiss and display-failure callbacks map onto the matching listener
 * methods. The display, will-display and left-application callbacks only log.
 */
package com.ironsource.adapters.inmobi.rewarded

import apksig.pairMap
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.logger.IronLog
import logging.Strings

/**
 * Holds no state besides the wrapped listener, so each callback acts only on its own arguments.
 */
class InMobiRewardedListener(
    private val listener: RewardedVideoAdListener
) : InterstitialAdEventListener() {

    override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClosed()
    }

    /**
     * Uses the same fixed code 1000 that the adapter's showAd reports when no ad is ready.
     */
    override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {
        IronLog.ADAPTER_CALLBACK.verbose()
        // there is no description / exception for onAdDisplayFailed
        listener.onAdShowFailed(1000, "Ad display failed")
    }

    override fun onAdDisplayed(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
        IronLog.ADAPTER_CALLBACK.verbose()
    }

    override fun onAdWillDisplay(inMobiInterstitial: InMobiInterstitial) {
        IronLog.ADAPTER_CALLBACK.verbose()
    }

    /**
     * The rewards map is ignored, so onAdRewarded is called with no amount or item details.
     */
    override fun onRewardsUnlocked(
        inMobiInterstitial: InMobiInterstitial,
        rewards: Map<Any, Any>?
    ) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdRewarded()
    }

    override fun onUserLeftApplication(inMobiInterstitial: InMobiInterstitial) {
        IronLog.ADAPTER_CALLBACK.verbose()
    }

    override fun onAdClicked(
        inMobiInterstitial: InMobiInterstitial,
        params: Map<Any, Any>?
    ) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClicked()
    }

    /**
     * The impression callback, not onAdDisplayed, is the one reported to mediation as the ad being
     * opened.
     */
    override fun onAdImpression(inMobiInterstitial: InMobiInterstitial) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdOpened()
    }

    override fun onAdLoadFailed(
        inMobiInterstitial: InMobiInterstitial,
        inMobiAdRequestStatus: InMobiAdRequestStatus
    ) {
        // When InMobi gives no message, the status code's string form becomes the error text.
        val errorMessage =
            inMobiAdRequestStatus.getMessage() ?: inMobiAdRequestStatus.statusCode.toString()
        // Only NO_FILL is reported as no fill, and every other status code counts as an internal
        // error.
        val adapterError = when (inMobiAdRequestStatus.statusCode) {
            InMobiAdRequestStatus.StatusCode.NO_FILL -> AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL
            else -> AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
        }

        Strings.logFailure(
            arrayOf<Any?>(1000, errorMessage),
            2,
            "Failed to load ad with error code: %d and message: %s",
            IronLog.ADAPTER_CALLBACK
        )

        // The error code is always 1000, whatever InMobi's status code was.
        listener.onAdLoadFailed(
            adapterError,
            1000,
            errorMessage
        )
    }

    override fun onAdLoadSucceeded(
        inMobiInterstitial: InMobiInterstitial,
        adMetaInfo: AdMetaInfo
    ) {
        val bidderInstanceId = adMetaInfo.creativeID
        Strings.logInfo(
            arrayOf<Any?>(bidderInstanceId ?: ""),
            1,
            "creativeId = %s",
            IronLog.ADAPTER_CALLBACK
        )

        // A null or empty creative ID takes the plain success path, with no extra data attached.
        if (!bidderInstanceId.isNullOrEmpty()) {
            val additionalData = pairMap("creativeId", bidderInstanceId)
            listener.onAdLoadSuccess(additionalData)
        } else {
            listener.onAdLoadSuccess()
        }
    }
}
