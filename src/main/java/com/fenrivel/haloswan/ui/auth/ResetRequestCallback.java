/*
 * Routes the result of a reset request: a successful transaction from the current generation is
 * passed to onTransactionUpdate with the RESET screen. Errors skip the local generation check and
 * go to onVerifyFailed along with the request token.
 */
package com.fenrivel.haloswan.ui.auth;

import app.adapters.DispatchHolder;
import app.authflow.ResultListener;
import app.authflow.AuthTransaction;

public final class ResetRequestCallback implements ResultListener {
    public final JalsaNoViewModel viewModel;
    public final long requestToken;

    public ResetRequestCallback(JalsaNoViewModel viewModel, long requestToken) {
        this.viewModel = viewModel;
        this.requestToken = requestToken;
    }

    @Override
    public void onSuccess(Object o) {
        AuthTransaction transaction = (AuthTransaction) o;
        if (!viewModel.isCurrentGeneration(requestToken)) {
            return;
        }
        viewModel.onTransactionUpdate(transaction, JalsaNoViewModel.Screen.RESET);
    }

    @Override
    public void onError(DispatchHolder DispatchHolder) {
        JalsaNoViewModel.onVerifyFailed(viewModel, requestToken, DispatchHolder);
    }
}
