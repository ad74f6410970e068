package app.ui.handlers;

import app.base2.ExceptionLogger;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

public final class AdsErrorLogger implements ConsentForm.OnConsentFormDismissedListener {
    @Override
    public final void onConsentFormDismissed(FormError consentError) {
        if (consentError == null) {
            return;
        }
        int i = consentError.getErrorCode();
        int i2 = ExceptionLogger.DEFAULT_LEVEL;
    }
}
