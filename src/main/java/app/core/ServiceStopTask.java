/*
 * Runs one of two stop steps for a VPN service, using a CoreOwner's connection id and server. Mode
 * 0 passes a kind 0 VpnStopCallback to CoreLifecycle.runIfOwned and logs any Exception instead of
 * throwing it. Every other mode uses a kind 1 callback. When runIfOwned returns true, it restarts
 * the core with AppStorage.selectedServer.
 */
package app.core;

import android.util.Log;

import app.vpn.VpnServiceBase;

import com.fenrivel.haloswan.ui.model.HaloServer;
import com.belvetec.ang.service.V2RayVpnService;

import java.util.concurrent.atomic.AtomicLong;

public final class ServiceStopTask implements Runnable {
    public final int mode;
    public final CoreOwner state;
    public final VpnServiceBase service;

    public ServiceStopTask(int mode, CoreOwner state, VpnServiceBase service) {
        this.mode = mode;
        this.state = state;
        this.service = service;
    }

    @Override
    public void run() {
        int i = this.mode;
        VpnServiceBase service = this.service;
        CoreOwner state = this.state;
        switch (i) {
            case 0:
                try {
                    AtomicLong atomicLong = CoreLifecycle.nextConnectionId;
                    long connectionId = state.connectionId;
                    HaloServer haloServer = state.server;
                    VpnStopCallback callback = new VpnStopCallback(0, state, service);
                    // The id and server are read here for the ownership check, while the callback
                    // reads them from state again when it runs. A change in between can make the
                    // two differ.
                    CoreLifecycle.runIfOwned(connectionId, haloServer, service, callback);
                } catch (Exception e) {
                    Log.e("V2RayServiceManager", "forceStopVService: serviceControl.stopService failed", e);
                }
                return;
            // Unlike mode 0, this path has no try/catch, so a failure reaches the thread running
            // the task.
            default:
                // 仅当连接仍归属时，用当前选中的服务器重新启动核心
                AtomicLong atomicLong2 = CoreLifecycle.nextConnectionId;
                long ownerId = state.connectionId;
                HaloServer haloServer2 = state.server;
                VpnStopCallback restartCallback = new VpnStopCallback(1, state, service);
                if (CoreLifecycle.runIfOwned(ownerId, haloServer2, service, restartCallback)) {
                    HaloServer mainServer = AppStorage.selectedServer;
                    // A restart needs both a true result from runIfOwned and a selected server.
                    // With none selected, the stop stands.
                    if (mainServer != null) {
                        CoreLifecycle.startVpnService((V2RayVpnService) service, mainServer, -1L, -1L);
                    }
                }
                return;
        }
    }
}
