package com.ironsource.adapters.inmobi.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.inmobi.ads.InMobiInterstitial
import com.ironsource.adapters.inmobi.InMobiAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.bidding.BiddingDataCallback
import com.ironsource.mediationsdk.logger.IronLog
import com.ironsource.mediationsdk.model.NetworkSettings
import com.unity3d.mediation.adapters.levelplay.LevelPlayBaseRewardedVideo

/**
 * Keeps at most one InMobiInterstitial at a time. Each load replaces it, and destroyAd only drops
 * the reference.
 */
class InMobiRewardedAdapter(networkSettings: NetworkSettings) :
    LevelPlayBaseRewardedVideo<InMobiAdapter>(networkSettings) {

    /**
     * An instance of InMobiInterstitial that handles the rewarded ad
     */
    private var rewardedAd: InMobiInterstitial? = null

    /**
     * Ad creation, load and show are posted here so they run on the main thread whatever thread
     * the caller is on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // region Adapter API

    /**
     * Collect bidding data for the rewarded ad.
     *
     * @param adData The AdData object containing the ad data.
     * @param context The context in which the ad is collected.
     * @param biddingDataCallback The callback to receive the bidding data.
     */
    override fun collectBiddingData(
        adData: AdData?,
        context: Context,
        biddingDataCallback: BiddingDataCallback
    ) {
        // A local copy lets the null check smart-cast, so the same instance is used for the call
        // below.
        val networkAdapter = networkAdapter
        if (networkAdapter == null) {
            val errorMessage = "Network adapter is null"
            IronLog.INTERNAL.error(errorMessage)
            biddingDataCallback.onFailure(errorMessage)
            return
        }
        networkAdapter.collectBiddingData(biddingDataCallback)
    }

    /**
     * Destroy the rewarded ad.
     *
     * @param adData The AdData object containing the ad data.
     */
    override fun destroyAd(adData: AdData) {
        IronLog.ADAPTER_API.verbose()
        rewardedAd = null
    }

    /**
     * False before the posted load has run, after destroyAd, and while the ad exists but does not
     * report ready.
     */
    override fun isAdAvailable(adData: AdData): Boolean = rewardedAd?.isReady() == true

    /**
     * Load the rewarded ad.
     *
     * @param adData The AdData object containing the ad data.
     * @param context The context in which the ad is loaded.
     * @param listener The RewardedVideoAdListener to receive ad callbacks.
     */
    override fun loadAd(adData: AdData, context: Context, listener: RewardedVideoAdListener) {
        val placementId = adData.getString("placementId")
        IronLog.ADAPTER_API.verbose(String.format("placementId = %s", placementId ?: ""))

        // Both null and empty server data fail here with 1002, before any ad object is created.
        if (adData.getServerData()?.isNotEmpty() != true) {
            val error = String.format("Missing params - %s", "serverData")
            IronLog.INTERNAL.error(error)
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                1002,
                error
            )
            return
        }

        // A null, empty or non-numeric placementId (for example "abc") yields null and fails with
        // the same 1002 code.
        val adPlacementId = placementId?.toLongOrNull()
        if (adPlacementId == null) {
            val error = String.format("Missing params - %s", "placementId")
            IronLog.INTERNAL.error(error)
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                1002,
                error
            )
            return
        }

        // Create and load the ad on the main thread
        mainHandler.post {
            rewardedAd = InMobiInterstitial(
                context.applicationContext,
                adPlacementId,
                InMobiRewardedListener(listener)
            )
            // The server data goes to InMobi as UTF-8 bytes.
            rewardedAd?.load(
                adData.getServerData().toByteArray(charset = Charsets.UTF_8)
            )
        }
    }

    /**
     * Show the rewarded ad.
     *
     * @param adData The AdData object containing the ad data.
     * @param activity The activity in which the ad is shown.
     * @param listener The RewardedVideoAdListener to receive ad callbacks.
     */
    override fun showAd(adData: AdData, activity: Activity, listener: RewardedVideoAdListener) {
        IronLog.ADAPTER_API.verbose()
        if (!isAdAvailable(adData)) {
            val error = "InMobi rewarded video ad is not ready"
            IronLog.INTERNAL.error(error)
            listener.onAdShowFailed(1000, error)
            return
        }

        // Captures the current instance, so a later reassignment of rewardedAd does not change
        // which ad this post shows.
        rewardedAd?.let {
            // Show the ad on the main thread
            mainHandler.post { it.show() }
        }
    }

    // endregion
}
