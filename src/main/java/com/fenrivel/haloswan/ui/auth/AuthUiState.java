/*
 * Immutable snapshot of an auth screen's state, replaced through copy rather than changed in
 * place.
 */
package com.fenrivel.haloswan.ui.auth;

public final class AuthUiState {
    public final JalsaNoViewModel.Screen screen;
    public final boolean loading;
    public final int errorRes;
    public final int statusRes;
    public final String message;
    public final boolean googleEnabled;
    public final boolean appleEnabled;
    public final long timestampMillis;

    public AuthUiState(
            JalsaNoViewModel.Screen screen,
            boolean loading,
            int errorRes,
            int statusRes,
            String message,
            boolean googleEnabled,
            boolean appleEnabled,
            long timestampMillis
    ) {
        this.screen = screen;
        this.loading = loading;
        this.errorRes = errorRes;
        this.statusRes = statusRes;
        this.message = message;
        this.googleEnabled = googleEnabled;
        this.appleEnabled = appleEnabled;
        this.timestampMillis = timestampMillis;
    }

    /**
     * Screen, message and timestampMillis keep the current value when passed null. Loading,
     * errorRes and statusRes are always taken from the arguments and are unboxed, so a null for
     * any of them throws NullPointerException. googleEnabled and appleEnabled are always carried
     * over. For example, copy(null, false, 0, res, null, null) keeps screen, message and
     * timestamp, clears loading and the error, and sets the status.
     */
    public AuthUiState copy(
            JalsaNoViewModel.Screen screen,
            Boolean loading,
            Integer errorRes,
            Integer statusRes,
            String message,
            Long timestampMillis
    ) {
        return new AuthUiState(
                screen == null ? this.screen : screen,
                loading,
                errorRes,
                statusRes,
                message == null ? this.message : message,
                googleEnabled,
                appleEnabled,
                timestampMillis != null ? timestampMillis : this.timestampMillis);
    }
}
