package com.fenrivel.haloswan.auth.account;

/**
 * Failure categories reported by the account password API.
 */
public enum HaloAccountPasswordApi$ErrorCode {

    CURRENT_PASSWORD_INCORRECT,
    PASSWORD_ALREADY_SET,
    SESSION_EXPIRED,
    INVALID_INPUT,
    RATE_LIMITED,
    NETWORK,
    SERVER,
    UNKNOWN
}
