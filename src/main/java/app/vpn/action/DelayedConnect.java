package app.vpn.action;

import android.content.Context;

import app.adapters.DispatchHolder;

import com.fenrivel.haloswan.base.BaseActivity;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.vpn.VpnFlowState;

import org.strongswan.android.logic.VpnStateService;

/**
 * Deferred connect: runs only if the service still has the same session and is still connecting.
 * Mode 0 passes {@code true} to the service's {@code stopBackend}, any other mode {@code false}.
 */
public final class DelayedConnect implements Runnable {
    public final int mode;
    public final DispatchHolder owner;
    public final long sessionId;
    public final Context context;
    public final HaloServer server;

    public DelayedConnect(DispatchHolder owner, long sessionId, BaseActivity context, HaloServer server, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.sessionId = sessionId;
        this.context = context;
        this.server = server;
    }

    @Override
    public final void run() {
        // Only mode 0 has a case; every other mode runs the code after the switch.
        switch (mode) {
            case 0:
                // A different session or a state other than CONNECTING means this connect is
                // skipped.
                if (((VpnStateService) owner.first).sessionId == sessionId && ((VpnStateService) owner.first).flowState == VpnFlowState.CONNECTING) {
                    ((VpnStateService) owner.first).stopBackend(true);
                    owner.onServerSelected(context, server);
                    return;
                } else {
                    return;
                }
        }
        // Same guard as mode 0, but stopBackend is passed false.
        if (((VpnStateService) owner.first).sessionId == sessionId && ((VpnStateService) owner.first).flowState == VpnFlowState.CONNECTING) {
            ((VpnStateService) owner.first).stopBackend(false);
            owner.onServerSelected(context, server);
        } else {
        }
    }
}
