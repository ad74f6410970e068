/*
 * Success callback that moves to the screen fixed at construction: a transaction from the current
 * generation goes to onTransactionUpdate with nextScreen, and errors are passed with the token to
 * onVerifyFailed without a local generation check.
 */
package com.fenrivel.haloswan.ui.auth;

import app.adapters.DispatchHolder;
import app.authflow.ResultListener;
import app.authflow.AuthTransaction;

public final class ScreenTransitionCallback implements ResultListener {
    public final JalsaNoViewModel viewModel;
    public final long requestToken;
    /**
     * This target is passed to onTransactionUpdate on every accepted success.
     */
    public final JalsaNoViewModel.Screen nextScreen;

    public ScreenTransitionCallback(JalsaNoViewModel viewModel, long requestToken, JalsaNoViewModel.Screen nextScreen) {
        this.viewModel = viewModel;
        this.requestToken = requestToken;
        this.nextScreen = nextScreen;
    }

    @Override
    public void onSuccess(Object o) {
        AuthTransaction transaction = (AuthTransaction) o;
        if (!viewModel.isCurrentGeneration(requestToken)) {
            return;
        }
        viewModel.onTransactionUpdate(transaction, nextScreen);
    }

    @Override
    public void onError(DispatchHolder DispatchHolder) {
        JalsaNoViewModel.onVerifyFailed(viewModel, requestToken, DispatchHolder);
    }
}
