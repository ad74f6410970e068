/*
 * Chooses the next screen from a transaction result: VERIFICATION_REQUIRED goes to VERIFY with a
 * verification-required status and a deadline one minute ahead, and any other status goes to
 * onTransactionUpdate with the fallback screen. Results from an old generation are ignored, and
 * errors go to onVerifyFailed with the token.
 */
package com.fenrivel.haloswan.ui.auth;

import app.adapters.DispatchHolder;
import app.authflow.ResultListener;
import app.authflow.AuthTransaction;

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.auth.nativeflow.JalsaNoStatus;

public final class VerifyOrNavigateCallback implements ResultListener {
    public final JalsaNoViewModel viewModel;
    public final long requestToken;
    public final JalsaNoViewModel.Screen fallbackScreen;

    public VerifyOrNavigateCallback(JalsaNoViewModel viewModel, long requestToken, JalsaNoViewModel.Screen fallbackScreen) {
        this.viewModel = viewModel;
        this.requestToken = requestToken;
        this.fallbackScreen = fallbackScreen;
    }

    @Override
    public void onSuccess(Object o) {
        AuthTransaction transaction = (AuthTransaction) o;
        if (!viewModel.isCurrentGeneration(requestToken)) {
            return;
        }
        // The early return keeps a verification-required result off the fallback path; for
        // example, a PENDING status falls through to fallbackScreen.
        if (transaction.status == JalsaNoStatus.VERIFICATION_REQUIRED) {
            long deadline = System.currentTimeMillis() + 60_000L;
            viewModel.applyTransactionStatus(transaction, JalsaNoViewModel.Screen.VERIFY, R.string.native_auth_verification_required, deadline);
            return;
        }
        viewModel.onTransactionUpdate(transaction, fallbackScreen);
    }

    @Override
    public void onError(DispatchHolder DispatchHolder) {
        JalsaNoViewModel.onVerifyFailed(viewModel, requestToken, DispatchHolder);
    }
}
