// Stand-in for the User Messaging Platform (not served here): a consent form; none is ever built here, so only its listener type is used.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
