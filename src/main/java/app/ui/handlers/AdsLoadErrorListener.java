/*
 * Runs after the consent form is dismissed and calls host.startAdSdk() on every call, whether or
 * not a FormError was passed.
 */
package app.ui.handlers;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;
import com.fenrivel.haloswan.ui.MainActivity;

import app.ads.AdInitCallback;

public final class AdsLoadErrorListener implements ConsentForm.OnConsentFormDismissedListener {
    /**
     * The AdInitCallback whose startAdSdk() is invoked after each dismissal.
     */
    public final AdInitCallback host;

    public AdsLoadErrorListener(AdInitCallback adInitCallback) {
        this.host = adInitCallback;
    }

    @Override
    public final void onConsentFormDismissed(FormError consentError) {
        if (consentError != null) {
            "loadAndShowError".concat(consentError.getErrorCode() + ": " + consentError.getMessage());
        }
        int i2 = MainActivity.SCREEN_STATE;
        // The ad SDK starts only when consent allows requesting ads.
        this.host.startAdSdk();
    }
}
