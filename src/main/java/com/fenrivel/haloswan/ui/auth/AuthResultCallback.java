/*
 * Finishes a bootstrap attempt once its transaction result or error arrives. Each path first drops
 * results from an old generation, then, under the gate's lock, checks that the gate is still in
 * flight for the value read from navController; a mismatch means STALE and nothing else happens. A
 * pending or verification-required transaction that has not expired is ACCEPTed, anything else
 * runs gate.finish, and the outcome plus any failure is handed to onBootstrapCompletion.
 */
package com.fenrivel.haloswan.ui.auth;

import androidx.appcompat.app.n0_2;

import app.adapters.DispatchHolder;
import app.authflow.AuthTransaction;
import app.authflow.ResultListener;

import com.fenrivel.haloswan.auth.nativeflow.JalsaNoError;
import com.fenrivel.haloswan.auth.nativeflow.JalsaNoStatus;

public final class AuthResultCallback implements ResultListener {
    public final JalsaNoViewModel viewModel;
    public final long requestToken;
    public final n0_2 navController;
    public final JalsaNoBootstrapCoordinator.Mode mode;
    public final JalsaNoViewModel.Screen nextScreen;
    public final int successMessageRes;

    public AuthResultCallback(
            JalsaNoViewModel viewModel,
            long requestToken,
            n0_2 navController,
            JalsaNoBootstrapCoordinator.Mode mode,
            JalsaNoViewModel.Screen nextScreen,
            int successMessageRes
    ) {
        this.viewModel = viewModel;
        this.requestToken = requestToken;
        this.navController = navController;
        this.mode = mode;
        this.nextScreen = nextScreen;
        this.successMessageRes = successMessageRes;
    }

    @Override
    public void onSuccess(Object o) {
        AuthTransaction result = (AuthTransaction) o;
        if (!viewModel.isCurrentGeneration(requestToken)) {
            return;
        }
        boolean expired = result.isExpired();
        // An expired transaction never counts as pending, even with status PENDING, so it takes
        // the failure path.
        boolean pendingTransaction = !expired
                && (result.status == JalsaNoStatus.PENDING
                || result.status == JalsaNoStatus.VERIFICATION_REQUIRED);
        JalsaNoBootstrapCoordinator.Completion completion;
        AuthAttemptState gate = viewModel.bootstrapGate;
        long attemptId = navController.a;
        synchronized (gate) {
            boolean match = gate.inFlight && gate.pendingRequestId == attemptId;
            if (!match) {
                completion = JalsaNoBootstrapCoordinator.Completion.STALE;
            } else if (pendingTransaction) {
                gate.pendingRequestId = 0;
                gate.pendingMode = null;
                gate.inFlight = false;
                gate.retryPending = false;
                completion = JalsaNoBootstrapCoordinator.Completion.ACCEPT;
            } else {
                completion = gate.finish();
            }
        }
        if (completion == JalsaNoBootstrapCoordinator.Completion.STALE) {
            return;
        }
        DispatchHolder failure = null;
        if (!pendingTransaction) {
            String errorCode = result.errorCode;
            // Calling equals on the constant also maps a null errorCode to PROTOCOL; only the
            // exact LINK_CONFIRMATION_REQUIRED string becomes LINK_REQUIRED.
            JalsaNoError.Code code = "LINK_CONFIRMATION_REQUIRED".equals(errorCode)
                    ? JalsaNoError.Code.LINK_REQUIRED
                    : JalsaNoError.Code.PROTOCOL;
            failure = new DispatchHolder(4, code, errorCode);
        }
        if (!pendingTransaction) {
            // Bootstrap data is cleared only when the attempt did not end pending; an accepted
            // pending transaction keeps it.
            viewModel.bootstrap.clear();
        }
        JalsaNoViewModel.onBootstrapCompletion(viewModel, completion, mode, nextScreen, successMessageRes, result, failure);
    }

    /**
     * Has no ACCEPT branch: a matching in-flight error always goes through finish, and
     * onBootstrapCompletion gets a null result with the incoming DispatchHolder as the failure.
     */
    @Override
    public void onError(DispatchHolder DispatchHolder) {
        if (!viewModel.isCurrentGeneration(requestToken)) {
            return;
        }
        JalsaNoBootstrapCoordinator.Completion completion;
        AuthAttemptState gate = viewModel.bootstrapGate;
        long attemptId = navController.a;
        synchronized (gate) {
            boolean match = gate.inFlight && gate.pendingRequestId == attemptId;
            if (!match) {
                completion = JalsaNoBootstrapCoordinator.Completion.STALE;
            } else {
                completion = gate.finish();
            }
        }
        if (completion == JalsaNoBootstrapCoordinator.Completion.STALE) {
            return;
        }
        JalsaNoViewModel.onBootstrapCompletion(viewModel, completion, mode, nextScreen, successMessageRes, null, DispatchHolder);
    }
}
