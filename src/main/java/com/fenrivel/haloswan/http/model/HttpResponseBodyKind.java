package com.fenrivel.haloswan.http.model;

/**
 * What a response body held: JSON, nothing, text that is no JSON, more than the cap, or not known
 * (no response read).
 */
public enum HttpResponseBodyKind {
    UNKNOWN,
    EMPTY,
    JSON,
    NON_JSON,
    TOO_LARGE
}
