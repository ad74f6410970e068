/*
 * Delayed callbacks for the sign-in activity that act on a request id captured when they were
 * scheduled. The activity is fetched from the session reference at run time, not held directly.
 * Kinds 1 and 2 do nothing when that id is no longer the view model's current generation, so a
 * timeout for a superseded request cannot end a newer request's loading or replace its state.
 */
package app.jalsano;

import app.adapters.DispatchHolder;
import app.core.BitSetDelegate;

import com.fenrivel.haloswan.auth.nativeflow.JalsaNoError;
import com.fenrivel.haloswan.ui.auth.AuthUiState;
import com.fenrivel.haloswan.ui.auth.JalsaNoActivity;
import com.fenrivel.haloswan.ui.auth.JalsaNoViewModel;

public final class JalsaNoTimeoutTask implements Runnable {
    public final int kind;
    public final BitSetDelegate session;
    public final long requestId;

    public JalsaNoTimeoutTask(BitSetDelegate sessionRef, long requestId, int kind) {
        this.kind = kind;
        this.session = sessionRef;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                JalsaNoActivity activity = (JalsaNoActivity) session.getTarget();
                long requestId = this.requestId;
                // Kind 0 passes the id straight to finishLoading, with no generation check here.
                activity.viewModel.finishLoading(requestId);
                return;
            }
            case 1: {
                JalsaNoActivity activity = (JalsaNoActivity) session.getTarget();
                long requestId = this.requestId;
                JalsaNoViewModel viewModel = activity.viewModel;
                if (viewModel.isCurrentGeneration(requestId)) {
                    viewModel.loading = false;
                    viewModel.showError(DispatchHolder.forError(JalsaNoError.Code.TRANSIENT));
                    return;
                }
                return;
            }
            default: {
                JalsaNoActivity activity = (JalsaNoActivity) session.getTarget();
                long requestId = this.requestId;
                JalsaNoViewModel viewModel = activity.viewModel;
                Integer zero = 0;
                if (viewModel.isCurrentGeneration(requestId)) {
                    viewModel.loading = false;
                    AuthUiState state = viewModel.currentState();
                    // The new state is set before the COMPLETE effect is emitted, so active
                    // uiState observers already see it when the effect arrives.
                    viewModel.uiState.setValue(state.copy(null, Boolean.FALSE, zero, zero, null, null));
                    viewModel.emitEffect(JalsaNoViewModel.EffectType.COMPLETE, null);
                    return;
                }
                return;
            }
        }
    }
}
