/*
 * Adapts a LevelPlay interstitial ad to the app's ad model and parses API responses, keeping each
 * role's objects in the untyped fields first and second with an int kind. Kind 0 pairs the
 * database with a new CacheDao, and kind 4 pairs a data class with ResponseKeys for parseResponse.
 * The listener callbacks treat first as the InterstitialAd and second as an optional AppUtils
 * ready callback. Each callback updates the ad's status and timing fields, notifies ad.parentAd
 * and logs through VpnAnalytics. Close and display failure also reset the VpnManager flag and post
 * AdLoadedEvent through markRefreshed.
 */
package app.core2

import ads.InterstitialAd
import com.fenrivel.haloswan.db.AppDatabase_Impl
import com.fenrivel.haloswan.http.exception.ServerHttpException
import app.callbacks.JsonUtils
import com.fenrivel.haloswan.streaming.ServerExpiry
import com.fenrivel.haloswan.ui.model.HaloServerShort
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener
import app.ads2.AdBaseView
import app.callbacks.VpnAnalytics
import app.server.ServerSelector
import app.teltetor.VpnManager
import app.util.AppUtils
import org.greenrobot.eventbus.EventBus
import pay.model.AdLoadedEvent
import api.ApiResponse
import apikeys.ResponseKeys
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Each constructor fixes kind and what first and second hold, and each method casts them to the
 * types its own kind stores, so calling a method on a holder built for another kind fails with a
 * ClassCastException.
 * ClassCastException. Kind 0 is the swan_cache2 DAO (AppDatabase.cacheDao()), kind 4 the API
 * response parser, kind 26 the LevelPlay interstitial listener; the library roles no app code
 * constructs stand in leftout/app/core2/TaggedHolder.kt.
 */
class TaggedHolder : LevelPlayInterstitialAdListener {

    /**
     * Set once by each constructor; no method here checks it before casting first and second.
     */
    @JvmField
    val kind: Int

    /**
     * Public and mutable through JvmField, so Java callers can read or replace the contents
     * directly.
     */
    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null

    /**
     * Stores all three values unchecked, so the caller must pair kind with contents of the types
     * that kind's methods cast to.
     */
    constructor(
        kind: Int,
        first: Any?,
        second: Any?
    ) {
        this.kind = kind
        this.first = first
        this.second = second
    }

    /**
     * Each holder built this way gets its own new CacheDao.
     */
    constructor(appDatabase_Impl: AppDatabase_Impl) {
        kind = 0
        first = appDatabase_Impl
        second = CacheDao()
    }

    /**
     * parseResponse decodes the "data" field into the class stored in first; a null class (the
     * default handler of RequestCall) decodes no data.
     */
    constructor(
        c: Class<*>?
    ) {
        // first may be null, in which case parseResponse fills no data.
        kind = 4
        second = ResponseKeys()
        first = c
    }

    /**
     * The time is stamped (impressionCount) before the event is posted, so subscribers already see
     * the new refresh time.
     */
    fun markRefreshed() {
        (first as InterstitialAd).impressionCount = System.currentTimeMillis()
        // The event carries no fields, so subscribers must read the ad state themselves.
        EventBus.getDefault().post(AdLoadedEvent())
    }

    override fun onAdClicked(levelPlayAdInfo: LevelPlayAdInfo) {
        // The click is recorded with ServerSelector before it is logged to analytics.
        val ad: AdBaseView = first as InterstitialAd
        ad.toString()
        ServerSelector.recordAdClick()
        VpnAnalytics.logAdClick(ad)
    }

    /**
     * The parent's onEvent runs while parentAd is still set; clearing parentAd first would drop
     * that notification.
     */
    override fun onAdClosed(levelPlayAdInfo: LevelPlayAdInfo) {
        val ad: AdBaseView = first as InterstitialAd
        ad.toString()
        val listener: AppUtils? = ad.parentAd
        if (listener != null) {
            listener.onEvent(ad)
        }
        VpnManager.getInstance().flagAtomic.set(false)
        ad.cacheTime += 1L
        ad.adStatus = 5
        ad.parentAd = null
        markRefreshed()
    }

    /**
     * Mirrors onAdClosed, but notifies onStop and logs "code:message", e.g. code 509 with message
     * "x" gives "509:x".
     */
    override fun onAdDisplayFailed(levelPlayAdError: LevelPlayAdError, levelPlayAdInfo: LevelPlayAdInfo) {
        val ad: AdBaseView = first as InterstitialAd
        ad.toString()
        levelPlayAdError.getErrorMessage()
        ad.cacheTime += 1L
        ad.adStatus = 5
        VpnAnalytics.logAdShowFailure(ad, levelPlayAdError.getErrorCode().toString() + ":" + levelPlayAdError.getErrorMessage())
        val listener: AppUtils? = ad.parentAd
        if (listener != null) {
            listener.onStop()
        }
        ad.parentAd = null
        VpnManager.getInstance().flagAtomic.set(false)
        markRefreshed()
    }

    /**
     * Only notifies the parent and logs the show; the ad's status fields are left as they were.
     */
    override fun onAdDisplayed(levelPlayAdInfo: LevelPlayAdInfo) {
        val ad: AdBaseView = first as InterstitialAd
        ad.toString()
        val listener: AppUtils? = ad.parentAd
        if (listener != null) {
            listener.onPause()
        }
        VpnAnalytics.logAdShow(ad)
    }

    override fun onAdInfoChanged(levelPlayAdInfo: LevelPlayAdInfo) {}

    /**
     * Sets status 3, stamps lastShownTime with the failure time and keeps the "code:message" text
     * in adPlacement; parentAd is kept, unlike on close.
     */
    override fun onAdLoadFailed(levelPlayAdError: LevelPlayAdError) {
        val ad: AdBaseView = first as InterstitialAd
        ad.adStatus = 3
        ad.lastShownTime = System.currentTimeMillis()
        val str: String = levelPlayAdError.getErrorCode().toString() + ":" + levelPlayAdError.getErrorMessage()
        ad.adPlacement = str
        val listener: AppUtils? = ad.parentAd
        if (listener != null) {
            listener.onStart()
        }
        VpnAnalytics.logAdLoadFailure(ad, str)
        levelPlayAdError.getErrorCode()
        levelPlayAdError.getErrorMessage()
        ad.toString()
    }

    override fun onAdLoaded(levelPlayAdInfo: LevelPlayAdInfo) {
        val ad: AdBaseView = first as InterstitialAd
        levelPlayAdInfo?.toString()
        // A null info yields an empty name, which matches no branch and maps to "none".
        val adNetwork: String = if (levelPlayAdInfo != null) levelPlayAdInfo.getAdNetwork() else ""
        // The first matching network name wins.
        val network: String = when {
            // contains is case-sensitive, so "AppLovin" maps to "none". A name containing both
            // "vungle" and "liftoff" maps to "vungle".
            adNetwork.contains("vungle") -> "vungle"
            adNetwork.contains("liftoff") -> "liftoff"
            adNetwork.contains("adcolony") -> "adcolony"
            adNetwork.contains("applovin") -> "applovin"
            adNetwork.contains("chartboost") -> "chartboost"
            adNetwork.contains("ironsource") -> "ironsource"
            adNetwork.contains("facebook") -> "facebook"
            adNetwork.contains("unity") -> "unity"
            adNetwork.contains("inmobi") -> "inmobi"
            adNetwork.contains("google") || adNetwork.contains("admob") -> "admob"
            else -> "none"
        }
        ad.toString()
        ad.adMediationType = network
        ad.adStatus = 2
        // expireTime holds the moment of loading, in milliseconds.
        ad.expireTime = System.currentTimeMillis()
        // The ready callback in second runs before the parent's onResume; if second holds any
        // other type, the cast throws.
        val readyCallback: AppUtils? = second as AppUtils?
        if (readyCallback != null) {
            readyCallback.onResume()
        }
        val listener: AppUtils? = ad.parentAd
        if (listener != null) {
            listener.onResume()
        }
        VpnAnalytics.logAdLoadSuccess(ad)
    }

    @Throws(ServerHttpException::class, JSONException::class)
    fun parseResponse(result: ApiResponse, str: String) {
        // Text that is not a JSON object makes the constructor throw JSONException.
        val jSONObject = JSONObject(str)
        // optString gives "" for a missing code.
        result.code = jSONObject.optString("code")
        result.key = jSONObject.optString("key")
        // An "extras" object is kept as its JSON text.
        result.extras = jSONObject.optString("extras")
        result.body = str
        // Success needs the text to be exactly "200"; "200.0" takes the error path.
        if (result.code == "200") {
            val dataClass: Class<Any>? = first as Class<Any>?
            if (jSONObject.has("data") && dataClass != null) {
                // For HaloServerShort lists, ServerExpiry also receives the "exp" value, the raw
                // array and the current time in whole seconds, e.g. 5999 ms becomes 5.
                if (jSONObject.get("data") is JSONArray) {
                    val list = JsonUtils.fromJsonList(dataClass, jSONObject.get("data").toString())
                    if ((dataClass as Class<*>) === HaloServerShort::class.java) {
                        val opt: Any? = jSONObject.opt("exp")
                        ServerExpiry.attach(opt, jSONObject.optJSONArray("data"), list, System.currentTimeMillis() / 1000L)
                    }
                    list?.size
                    result.data = list
                    return
                }
                // Data given as a string or number matches neither branch and leaves result.data
                // unset.
                if (jSONObject.get("data") is JSONObject) {
                    val dataText: String = jSONObject.get("data").toString()
                    result.data = JsonUtils.gson.fromJson(dataText, dataClass)
                }
            }
            // Success returns without throwing even when data is missing or no class was given.
            return
        }
        // Error responses carry their message under one of several keys.
        val message: String
        // Priority runs: top-level "message", then "msg", then "data". Data text not starting with
        // "{" is used as is, and missing data gives an empty message.
        if (!jSONObject.has("message")) {
            if (!jSONObject.has("msg")) {
                var text: String = jSONObject.optString("data")
                if (text.startsWith("{")) {
                    val dataObject: JSONObject? = jSONObject.optJSONObject("data")
                    // Inside a data object the keys are tried in order info, message, msg,
                    // errorMsg, errTip, data, falling back to "Server error".
                    text = if (dataObject != null && dataObject.has("info")) {
                        dataObject.optString("info")
                    } else if (dataObject != null && dataObject.has("message")) {
                        dataObject.optString("message")
                    } else if (dataObject != null && dataObject.has("msg")) {
                        dataObject.optString("msg")
                    } else if (dataObject != null && dataObject.has("errorMsg")) {
                        dataObject.optString("errorMsg")
                    } else if (dataObject != null && dataObject.has("errTip")) {
                        dataObject.optString("errTip")
                    } else if (dataObject != null && dataObject.has("data")) {
                        dataObject.optString("data")
                    } else {
                        "Server error"
                    }
                }
                message = text
            } else {
                message = jSONObject.optString("msg")
            }
        } else {
            message = jSONObject.optString("message")
        }
        // Both fields get the same text, and the exception is built from result.message.
        result.message = message
        result.errorMessage = message
        throw ServerHttpException(result.message)
    }
}
