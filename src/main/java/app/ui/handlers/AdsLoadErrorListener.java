package app.ui.handlers;

import com.google.android.gms.internal.consent_sdk.zza;
import com.fenrivel.haloswan.ui.MainActivity;

import app.ads.AdInitCallback;
import app.base2.ExceptionLogger;
import app.consent.ConsentDismissListener;
import app.consent.ConsentError;

public final class AdsLoadErrorListener implements ConsentDismissListener {
    public final AdInitCallback host;

    public AdsLoadErrorListener(AdInitCallback adInitCallback) {
        this.host = adInitCallback;
    }

    @Override
    public final void onResult(ConsentError consentError) {
        // A null error means the flow ended without error. canRequestAds() is queried in both
        // cases.
        if (consentError != null) {
            "loadAndShowError".concat(consentError.errorCode + ": " + consentError.message);
            int i = ExceptionLogger.DEFAULT_LEVEL;
        }
        int i2 = MainActivity.SCREEN_STATE;
        zza.zza(((MainActivity) this.host.owner).activityContext).zzb().canRequestAds();
        int i3 = ExceptionLogger.DEFAULT_LEVEL;
    }
}
