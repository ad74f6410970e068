/*
 * Handles a resend-code request: if its generation is still current, a successful transaction is
 * applied to the VERIFY screen with a code-resent status and a deadline; errors go to the shared
 * failure handler with the same token.
 */
package com.fenrivel.haloswan.ui.auth;

import app.adapters.DispatchHolder;
import app.authflow.ResultListener;
import app.authflow.AuthTransaction;

import com.fenrivel.haloswan.R;

public final class ResendCodeCallback implements ResultListener {
    public final JalsaNoViewModel viewModel;
    public final long requestToken;

    public ResendCodeCallback(JalsaNoViewModel viewModel, long requestToken) {
        this.viewModel = viewModel;
        this.requestToken = requestToken;
    }

    @Override
    public void onSuccess(Object o) {
        AuthTransaction transaction = (AuthTransaction) o;
        if (!viewModel.isCurrentGeneration(requestToken)) {
            return;
        }
        // The deadline is one minute from now; for example, a current time of 1,000,000 ms gives
        // 1,060,000.
        long deadline = System.currentTimeMillis() + 60_000L;
        viewModel.applyTransactionStatus(transaction, JalsaNoViewModel.Screen.VERIFY, R.string.native_auth_code_resent, deadline);
    }

    @Override
    public void onError(DispatchHolder DispatchHolder) {
        JalsaNoViewModel.onVerifyFailed(viewModel, requestToken, DispatchHolder);
    }
}
