package com.fenrivel.haloswan.auth.nativeflow;

/** Holds the availability modes of the native auth flow. */
public final class JalsaNoCapability {

    /**
     * Availability level of the native auth flow: off, preview or on.
     */
    public enum Mode {
        DISABLED,
        PREVIEW,
        ENABLED
    }
}
