package com.fenrivel.haloswan.auth;

/**
 * Kinds of outcome an auth token request can report.
 */
public enum AuthTokenResult$Status {

    SUCCESS,
    AUTH_INVALID,
    TRANSIENT,
    NO_SESSION,
    STALE_GENERATION
}
