package com.fenrivel.haloswan.ui.auth;

/** Holds the kinds of problems found in native auth input. */
public final class JalsaNoInputValidator {

    /**
     * Kinds of problems found with a new password, NONE included.
     */
    public enum NewPasswordIssue {
        NONE,
        LENGTH,
        TOO_WEAK
    }
}
