package app.gate;

import app.config.RemoteCallback;
import app.remote2.RemoteConfigManager;

import com.fenrivel.haloswan.ui.model.HaloServerRemote;

/**
 * Ends a remote-config gate: the listeners that waited for it learn whether the config was loaded.
 */
public final class GateCompletion implements RemoteCallback {
    public final long gateId;

    public GateCompletion(long gateId) {
        this.gateId = gateId;
    }

    @Override
    public void onRemoteLoaded(HaloServerRemote remote) {
        RemoteConfigManager.drainPending(gateId, true);
    }

    @Override
    public void onRemoteFailed() {
        RemoteConfigManager.drainPending(gateId, false);
    }
}
