/*
 * Consent-form dismissal listener; a null FormError, which means the form closed without an error,
 * returns at once.
 */
package app.ui.handlers;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

public final class AdsErrorLogger implements ConsentForm.OnConsentFormDismissedListener {
    @Override
    public final void onConsentFormDismissed(FormError consentError) {
        if (consentError == null) {
            return;
        }
        int i = consentError.getErrorCode();
    }
}
