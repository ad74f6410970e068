/*
 * Runs one tunnel setup attempt for a session and settles its outcome. For a keep-alive switch it
 * first stops the running core and asks for a transition. It then arms a 10-second watchdog, runs
 * m(), and checks under the shared lock whether a newer pending start has replaced this session.
 * The finally block closes the guard, cancels the watchdog and calls f with the epoch and session
 * id on every path, early returns included.
 */
package app.vpn;

import app.core.CoreLifecycle;
import app.core.ProbeFlags;
import app.halo.HaloBroadcaster;

import com.fenrivel.haloswan.ui.model.HaloServer;
import com.belvetec.ang.service.V2RayVpnService;

public final class SetupTask implements Runnable {
    public final V2RayVpnService service;
    public final boolean keepAlive;
    public final HaloServer server;
    public final long sessionId;
    public final WatchdogTimeoutTask watchdog;
    public final long previousId;
    public final int epoch;
    public final ProbeFlags guard;

    public SetupTask(V2RayVpnService service, boolean keepAlive, HaloServer server, long sessionId, WatchdogTimeoutTask watchdog, long previousId, int epoch, ProbeFlags guard) {
        this.service = service;
        this.keepAlive = keepAlive;
        this.server = server;
        this.sessionId = sessionId;
        this.watchdog = watchdog;
        this.previousId = previousId;
        this.epoch = epoch;
        this.guard = guard;
    }

    @Override
    public final void run() {
        V2RayVpnService service = this.service;
        boolean keepAlive = this.keepAlive;
        HaloServer server = this.server;
        long sessionId = this.sessionId;
        WatchdogTimeoutTask watchdog = this.watchdog;
        long previousId = this.previousId;
        int epoch = this.epoch;
        ProbeFlags guard = this.guard;
        try {
            // Each failure in the keep-alive preparation reports its own reason and returns before
            // the watchdog is armed.
            if (keepAlive) {
                long sid = sessionId;
                HaloServer sServer = server;
                // The running core must stop before the tunnel is switched in place
                if (CoreLifecycle.stopCurrent()) {
                    if (!service.requestTransition("keepalive-switch", false, true)) {
                        service.reportStartFailure(sid, sServer, "tun_native_unhealthy");
                        return;
                    }
                } else {
                    service.reportStartFailure(sid, sServer, "core_stop_timeout");
                    return;
                }
            }

            // A transition or destroy that happened in the meantime ends the attempt without a
            // report; finally still runs.
            if (service.transitionRequested) return;
            if (service.destroyed) return;
            long sid = sessionId;
            HaloServer sServer = server;
            HaloBroadcaster.sendActivityContent(service, 34, sServer, "setup", sid);
            // The watchdog is posted before m() so a hung setup still times out after 10000 ms;
            // finally removes it once run ends, whatever the outcome.
            service.handler.postDelayed(watchdog, 10000L);
            boolean success = service.m();
            boolean superseded;
            synchronized (V2RayVpnService.lock) {
                PendingStart p = V2RayVpnService.x;
                // Superseded means a pending start exists for a different connection id; a null
                // pending start never counts as superseded.
                superseded = p != null && p.connectionId != sid;
            }
            // Superseded takes precedence over both success and plain failure. The failure report
            // is skipped once transitionRequested is set.
            if (success && !service.transitionRequested && !superseded) {
                boolean ok = service.n(sServer, sid, previousId, keepAlive, epoch, guard);
                // For a keep-alive switch, a successful n() posts a kind 0 ReleaseTask to the
                // handler, and a failed one clears q and calls d() directly.
                if (ok && keepAlive) service.handler.post(new ReleaseTask(service, 0));
                if (!ok && keepAlive) {
                    service.q = false;
                    service.d();
                }
            } else if (superseded) {
                service.requestTransition("setup-superseded", false, true);
            } else if (!service.transitionRequested) {
                service.reportStartFailure(sid, sServer, "setup_failed");
                service.d();
            } else {
                service.d();
            }
        } catch (Exception exception) {
            exception.getMessage();
            long sid = sessionId;
            HaloServer sServer = server;
            if (!service.transitionRequested) {
                service.reportStartFailure(sid, sServer, "setup_exception");
            }
            service.d();
        } finally {
            guard.close();
            service.handler.removeCallbacks(watchdog);
            V2RayVpnService.f(epoch, sessionId);
        }
    }
}
