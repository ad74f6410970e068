package app.authflow;

import app.adapters.DispatchHolder;

import com.fenrivel.haloswan.auth.nativeflow.JalsaNoStatus;
import com.fenrivel.haloswan.ui.auth.JalsaNoViewModel;
import com.fenrivel.haloswan.ui.auth.ViewModelGuard;

/**
 * Delivers a native sign-in result on the main thread (kind 15: a VPN action). Kind 1 hands a step's result to its
 * listener. Kinds 0 and 2 end up in the view model of a status poll while the poll's guard is
 * still its current generation: 0 a failure, which ends polling; 2 the transaction's new state,
 * where PENDING keeps waiting (the poll goes on) and any other status is applied.
 */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object result;

    public DispatchTask(int kind, Object target, Object result) {
        this.kind = kind;
        this.target = target;
        this.result = result;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 1:
                ((ResultListener) this.target).onSuccess(this.result);
                return;
            case 15:
                // An action VpnActionDispatcher.postAction queues without a slot (ConnectAction).
                ((app.vpn.action.VpnActionDispatcher) this.target).handleAction((app.vpn.action.VpnAction) this.result);
                return;
            case 0: {
                ViewModelGuard guard = (ViewModelGuard) this.target;
                JalsaNoViewModel viewModel = guard.viewModel;
                if (viewModel.isCurrentGeneration(guard.token)) {
                    viewModel.polling = false;
                    JalsaNoViewModel.onVerifyFailed(viewModel, guard.token, (DispatchHolder) this.result);
                }
                return;
            }
            default: {
                ViewModelGuard guard = (ViewModelGuard) this.target;
                JalsaNoViewModel viewModel = guard.viewModel;
                AuthTransaction transaction = (AuthTransaction) this.result;
                if (viewModel.isCurrentGeneration(guard.token) && transaction.status != JalsaNoStatus.PENDING) {
                    viewModel.onTransactionUpdate(transaction, viewModel.currentState().screen);
                }
                return;
            }
        }
    }
}
