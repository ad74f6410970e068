/*
 * Holds one immutable snapshot of the change-password screen: a phase, the password API mode and
 * an optional UI error. The factories fix the phase. A load error carries no mode, while the ready
 * and submit-error factories both use READY, so a refused submission differs from a ready form
 * only by its error.
 */
package com.fenrivel.haloswan.ui;

import com.fenrivel.haloswan.auth.account.HaloAccountPasswordApi;

// Immutable UI state
public final class ChangePasswordState {
    public final ChangePasswordViewModel.Phase phase;
    public final HaloAccountPasswordApi.Mode mode;
    public final ChangePasswordViewModel.UiError uiError;

    public ChangePasswordState(ChangePasswordViewModel.Phase phase, HaloAccountPasswordApi.Mode mode, ChangePasswordViewModel.UiError uiError) {
        this.phase = phase;
        this.mode = mode;
        this.uiError = uiError;
    }

    /**
     * mode is null in this state, so readers must check phase before using mode.
     */
    public static ChangePasswordState ofLoadError(ChangePasswordViewModel.UiError err) {
        return new ChangePasswordState(ChangePasswordViewModel.Phase.LOAD_ERROR, null, err);
    }

    public static ChangePasswordState ofReady(HaloAccountPasswordApi.Mode mode, ChangePasswordViewModel.UiError err) {
        return new ChangePasswordState(ChangePasswordViewModel.Phase.READY, mode, err);
    }

    /**
     * A refused submission: the form stays READY and shows the error.
     */
    public static ChangePasswordState ofSubmitError(HaloAccountPasswordApi.Mode mode, ChangePasswordViewModel.UiError err) {
        return ofReady(mode, err);
    }
}
