package com.fenrivel.haloswan.auth.account;

/** Holds the mode and error kinds of the account password API. */
public final class HaloAccountPasswordApi {

    /**
     * Whether the password call sets a first password or changes an existing one.
     */
    public enum Mode {
        SET,
        CHANGE
    }

    /**
     * Failure categories reported by the account password API.
     */
    public enum ErrorCode {

        CURRENT_PASSWORD_INCORRECT,
        PASSWORD_ALREADY_SET,
        SESSION_EXPIRED,
        INVALID_INPUT,
        RATE_LIMITED,
        NETWORK,
        SERVER,
        UNKNOWN
    }
}
