/*
 * Handles a completed reset: if still current, it restarts the auth flow on the LOGIN screen with
 * a reset-success message in BLOCKING_INTERNAL mode; errors go to the shared failure handler.
 */
package com.fenrivel.haloswan.ui.auth;

import app.adapters.DispatchHolder;
import app.authflow.ResultListener;

import com.fenrivel.haloswan.R;

public final class ResetSuccessCallback implements ResultListener {
    public final JalsaNoViewModel viewModel;
    public final long requestToken;

    public ResetSuccessCallback(JalsaNoViewModel viewModel, long requestToken) {
        this.viewModel = viewModel;
        this.requestToken = requestToken;
    }

    @Override
    public void onSuccess(Object o) {
        if (!viewModel.isCurrentGeneration(requestToken)) {
            return;
        }
        // Both counters advance and the gate is cleared before startAuth, so the new run begins
        // with no pending attempt recorded.
        viewModel.generation.incrementAndGet();
        viewModel.bootstrapGate.reset();
        viewModel.startAuth(
                viewModel.requireContext(),
                JalsaNoViewModel.Screen.LOGIN,
                R.string.native_auth_reset_success,
                JalsaNoBootstrapCoordinator.Mode.BLOCKING_INTERNAL
        );
    }

    @Override
    public void onError(DispatchHolder DispatchHolder) {
        JalsaNoViewModel.onVerifyFailed(viewModel, requestToken, DispatchHolder);
    }
}
