/*
 * Fires when a setup attempt overruns its deadline and, if that attempt is still current, cancels
 * it and forces a transition. The session id is checked twice: a quick early exit under the lock,
 * then a full match of session id, epoch and guard identity inside one locked block, so a newer
 * start that began in between is left alone. Marking the guard cancelled under its own monitor
 * lets the timeout act at most once per guard and yield to a guard that is already closed.
 */
package app.vpn;

import app.core.ProbeFlags;

import com.fenrivel.haloswan.ui.model.HaloServer;
import com.belvetec.ang.service.V2RayVpnService;

public final class WatchdogTimeoutTask implements Runnable {
    public final V2RayVpnService service;
    public final long sessionId;
    public final boolean reportFailure;
    public final HaloServer server;
    public final int epoch;
    public final ProbeFlags guard;

    public WatchdogTimeoutTask(V2RayVpnService service, long sessionId, boolean reportFailure, HaloServer server, int epoch, ProbeFlags guard) {
        this.service = service;
        this.sessionId = sessionId;
        this.reportFailure = reportFailure;
        this.server = server;
        this.epoch = epoch;
        this.guard = guard;
    }

    @Override
    public final void run() {
        V2RayVpnService service = this.service;
        long sessionId = this.sessionId;
        boolean reportFailure = this.reportFailure;
        HaloServer server = this.server;
        int epoch = this.epoch;
        ProbeFlags guard = this.guard;
        if (service.destroyed) return;
        if (service.transitionRequested) return;
        boolean stale;
        synchronized (V2RayVpnService.lock) {
            stale = sessionId != V2RayVpnService.pendingConnectionId;
        }
        if (stale) return;
        boolean proceed;
        synchronized (V2RayVpnService.lock) {
            if (sessionId == V2RayVpnService.pendingConnectionId && epoch == V2RayVpnService.z && service.f == guard) {
                synchronized (guard) {
                    if (guard.cancelled || guard.closed) return;
                    guard.cancelled = true;
                }
                PendingStart p = V2RayVpnService.x;
                // The pending start is cleared only if it still belongs to this session and epoch,
                // so a newer queued start survives.
                if (p != null && p.connectionId == sessionId && p.startId == epoch) {
                    V2RayVpnService.x = null;
                }
                service.requestTransition("watchdog-timeout", true, false);
                proceed = true;
            } else {
                proceed = false;
            }
        }
        if (!proceed) return;
        service.reportStartFailure(sessionId, server, "watchdog_timeout");
        // With reportFailure false the service is also stopped for this epoch; with true, only the
        // failure report is made.
        if (!reportFailure) {
            service.stopForStartId(epoch, "watchdog-timeout");
        }
    }
}
