package com.fenrivel.haloswan.ui.auth;

/**
 * Kinds of problems found with a new password, NONE included.
 */
public enum JalsaNoInputValidator$NewPasswordIssue {
    NONE,
    LENGTH,
    TOO_WEAK
}
