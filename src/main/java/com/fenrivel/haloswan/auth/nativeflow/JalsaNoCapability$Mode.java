package com.fenrivel.haloswan.auth.nativeflow;

/**
 * Availability level of the native auth flow: off, preview or on.
 */
public enum JalsaNoCapability$Mode {
    DISABLED,
    PREVIEW,
    ENABLED
}
