/*
 * Kinds of auth action a user can start; NONE means none is pending.
 */
package com.fenrivel.haloswan.ui.auth;

public enum JalsaNoAction {
    NONE,
    SIGN_IN,
    REGISTER,
    PASSWORD_RESET,
    GOOGLE,
    APPLE
}
