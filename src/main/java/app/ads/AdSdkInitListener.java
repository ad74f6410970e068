/*
 * Reacts to the mobile ads SDK finishing initialization by logging two analytics events through
 * VpnAnalytics, each with its own Bundle carrying the ad platform list plus whatever putVpsParams
 * adds. The adapter status map is read, but its text is not used.
 */
package app.ads;

import android.os.Bundle;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.callbacks.VpnAnalytics;

public final class AdSdkInitListener implements OnInitializationCompleteListener {
    @Override
    public final void onInitializationComplete(InitializationStatus initializationStatus) {

        initializationStatus.getAdapterStatusMap().toString();
        FirebaseAnalytics analytics = VpnAnalytics.analytics;
        Bundle bundle = new Bundle();
        bundle.putString("mediation", "admob");
        bundle.putString("ad_platform", "admob,unity,ironsource");
        VpnAnalytics.putVpsParams(bundle);
        VpnAnalytics.logEventRaw(bundle, "vpn_ad_sdk_init_success");
        // A new Bundle is built here, so the second event carries no mediation key.
        Bundle platformBundle = new Bundle();
        platformBundle.putString("ad_platform", "admob,unity,ironsource");
        VpnAnalytics.putVpsParams(platformBundle);
        VpnAnalytics.logEventRaw(platformBundle, "admob_ad_sdk_init_success");
    }
}
