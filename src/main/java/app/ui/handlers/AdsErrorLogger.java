package app.ui.handlers;

import app.base2.ExceptionLogger;
import app.consent.ConsentDismissListener;
import app.consent.ConsentError;

public final class AdsErrorLogger implements ConsentDismissListener {
    @Override
    public final void onResult(ConsentError consentError) {
        int i = consentError.errorCode;
        int i2 = ExceptionLogger.DEFAULT_LEVEL;
    }
}
