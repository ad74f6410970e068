package app.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import app.teltetor.AppRuntimeHelper;
import app.ui.handlers.AdsLoadErrorListener;

/**
 * The consent step of the ad start (AppRuntimeHelper.initAdSdk): once the consent information is
 * up to date, the consent form is shown if required, and the ad SDK is started as soon as consent
 * allows requesting ads. owner is the activity the consent flow runs on (the splash screen).
 */
public final class AdInitCallback implements ConsentInformation.OnConsentInfoUpdateSuccessListener,
        ConsentInformation.OnConsentInfoUpdateFailureListener {
    public final Object owner;
    // Whether the SDK was started on an earlier launch (devicePrefs first_init_sdk_v7).
    public final boolean firstInit;

    public AdInitCallback(Activity owner, boolean firstInit) {
        this.owner = owner;
        this.firstInit = firstInit;
    }

    @Override
    public final void onConsentInfoUpdateSuccess() {
        Activity activity = (Activity) owner;
        // Without a live activity no form can be shown; the consent already given decides.
        if (activity.isFinishing() || activity.isDestroyed()) {
            startAdSdk();
            return;
        }
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, new AdsLoadErrorListener(this));
    }

    @Override
    public final void onConsentInfoUpdateFailure(FormError formError) {
        // Consent obtained on an earlier launch can still allow ads.
        "consentInfoUpdateError".concat(formError.getErrorCode() + ": " + formError.getMessage());
        startAdSdk();
    }

    /** Starts the ad SDK when consent allows requesting ads; otherwise does nothing. */
    public final void startAdSdk() {
        if (UserMessagingPlatform.getConsentInformation((Context) owner).canRequestAds()) {
            AppRuntimeHelper.startAdSdk();
        }
    }
}
