/*
 * Lists the error kinds the native auth flow can report as one flat enum, with no data or mapping
 * attached to any constant here.
 */
package com.fenrivel.haloswan.auth.nativeflow;

/** Holds the error kinds of the native auth flow. */
public final class JalsaNoError {

    public enum Code {
        NETWORK,
        TRANSIENT,
        INVALID_INPUT,
        INVALID_CREDENTIALS,
        EMAIL_ALREADY_EXISTS,
        INVALID_VERIFICATION_CODE,
        INVALID_RESET_CODE,
        ACCOUNT_DISABLED,
        DELIVERY_FAILED,
        VERIFICATION_REQUIRED,
        RATE_LIMITED,
        TRANSACTION_EXPIRED,
        TRANSACTION_CANCELLED,
        LINK_REQUIRED,
        AUTH_INVALID,
        STALE_GENERATION,
        PROTOCOL,
        UNKNOWN
    }
}
