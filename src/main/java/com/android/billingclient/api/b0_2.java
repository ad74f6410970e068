/*
 * Maps a native sign-in error, held in a DispatchHolder, to a string resource id by switching on
 * its JalsaNoError.Code.
 */
package com.android.billingclient.api;

import app.adapters.DispatchHolder;

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.auth.nativeflow.JalsaNoError;

/**
 * The message the native sign-in shows for an error of its flow.
 */
public final class b0_2 {

    /**
     * The string for the error's JalsaNoError.Code (its first element); a missing code reads as
     * UNKNOWN.
     */
    public static int G(DispatchHolder error) {
        // A null holder and a null first element both become UNKNOWN, so the switch never sees
        // null; a first element that is not a Code throws ClassCastException.
        JalsaNoError.Code code = error == null || error.first == null ? JalsaNoError.Code.UNKNOWN : (JalsaNoError.Code) error.first;
        switch (code) {
            case NETWORK:
                return R.string.native_auth_network_error;
            // TRANSIENT and PROTOCOL share the service-unavailable message, so the user sees no
            // difference between them.
            case TRANSIENT:
            case PROTOCOL:
                return R.string.native_auth_service_unavailable;
            case INVALID_CREDENTIALS:
                return R.string.native_auth_invalid_credentials;
            case EMAIL_ALREADY_EXISTS:
                return R.string.native_auth_email_exists;
            // Verification codes and reset codes both show the same invalid-code message.
            case INVALID_VERIFICATION_CODE:
            case INVALID_RESET_CODE:
                return R.string.native_auth_invalid_code;
            case ACCOUNT_DISABLED:
                return R.string.native_auth_account_disabled;
            case DELIVERY_FAILED:
                return R.string.native_auth_delivery_failed;
            case VERIFICATION_REQUIRED:
                return R.string.native_auth_verification_required;
            case RATE_LIMITED:
                return R.string.native_auth_rate_limited;
            case TRANSACTION_EXPIRED:
                return R.string.native_auth_transaction_expired;
            case TRANSACTION_CANCELLED:
                return R.string.native_auth_transaction_cancelled;
            case LINK_REQUIRED:
                return R.string.native_auth_link_required;
            // AUTH_INVALID shows the general unavailable message, not the invalid-credentials one.
            case AUTH_INVALID:
                return R.string.native_auth_unavailable;
            // UNKNOWN, including the null case above, and any code without its own case land here.
            default:
                return R.string.native_auth_unknown_error;
        }
    }
}
