/*
 * Turns the result of an Apple launch request into UI work: on success, if the token's generation
 * is still current, it marks polling, shows a waiting status and emits a LAUNCH_APPLE effect with
 * the returned Uri; errors go to the shared failure handler.
 */
package com.fenrivel.haloswan.ui.auth;

import android.net.Uri;

import app.adapters.DispatchHolder;
import app.authflow.ResultListener;

import com.fenrivel.haloswan.R;

public final class AppleLaunchCallback implements ResultListener {
    public final JalsaNoViewModel viewModel;
    public final long requestToken;

    public AppleLaunchCallback(JalsaNoViewModel viewModel, long requestToken) {
        this.viewModel = viewModel;
        this.requestToken = requestToken;
    }

    @Override
    public void onSuccess(Object o) {
        Uri result = (Uri) o;
        if (!viewModel.isCurrentGeneration(requestToken)) {
            return;
        }
        viewModel.polling = true;
        AuthUiState snapshot = viewModel.currentState();
        // A null screen and message keep the old values, loading is cleared, and any error is
        // reset to 0.
        viewModel.uiState.setValue(snapshot.copy(null, false, 0, R.string.native_auth_apple_waiting, null, null));
        viewModel.emitEffect(JalsaNoViewModel.EffectType.LAUNCH_APPLE, result);
    }

    @Override
    public void onError(DispatchHolder DispatchHolder) {
        JalsaNoViewModel.onVerifyFailed(viewModel, requestToken, DispatchHolder);
    }
}
