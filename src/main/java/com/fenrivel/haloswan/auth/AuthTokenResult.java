package com.fenrivel.haloswan.auth;

/** Holds the outcome kinds of an auth token request. */
public final class AuthTokenResult {

    /**
     * Kinds of outcome an auth token request can report.
     */
    public enum Status {

        SUCCESS,
        AUTH_INVALID,
        TRANSIENT,
        NO_SESSION,
        STALE_GENERATION
    }
}
