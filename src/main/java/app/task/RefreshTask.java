package app.task;

import com.fenrivel.haloswan.ui.MainActivity;
import com.fenrivel.haloswan.ui.model.HaloServer;

import app.teltetor.VpnManager;
import app.vpn.action.DisconnectAction;

/**
 * Kind 7: the disconnect that follows the disconnect ad on the main screen, or runs at once when no
 * ad is shown or access is paid. owner is the ActionRunnable (kind 8) whose target is the
 * MainActivity and whose payload is the server being left.
 */
public final class RefreshTask implements Runnable {
    public final ActionRunnable owner;
    public final int kind;

    public RefreshTask(ActionRunnable owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        disconnect((MainActivity) owner.target, (HaloServer) owner.payload);
    }

    /**
     * Ends the disconnect's ad step: the pending flag is cleared, the connect result of the server
     * goes from 6 to 4, and the VPN actions get a DisconnectAction.
     */
    public static void disconnect(MainActivity mainActivity, HaloServer server) {
        VpnManager.getInstance().connState.disconnectPending = false;
        VpnManager.getInstance().updateConnectStep(4, server);
        mainActivity.actionBus.postAction(new DisconnectAction());
    }
}
