/*
 * Runnable that replays a start request on one of two VPN services after a delay, with mode
 * choosing the target. Mode 0 re-enters the service's own onStartCommand only while the request is
 * still current and application startup is active before the deadline; otherwise it stops the
 * service for that start id. Any other mode passes all captured arguments to a static method on
 * the other service class.
 */
package app.vpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.SystemClock;

import com.fenrivel.haloswan.SwanApplication;
import com.belvetec.ang.service.V2RayVpnService;

import org.strongswan.android.logic.CharonVpnService;

public final class DelayedStartTask implements Runnable {
    public final VpnService service;
    public final int startId;
    public final SwanApplication application;
    public final long deadline;
    public final Intent intent;
    public final int flags;
    public final int mode;

    public DelayedStartTask(VpnService service, int startId, SwanApplication app, long deadline, Intent intent, int flags, int mode) {
        this.mode = mode;
        this.service = service;
        this.startId = startId;
        this.application = app;
        this.deadline = deadline;
        this.intent = intent;
        this.flags = flags;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                V2RayVpnService self = (V2RayVpnService) service;
                int written = startId;
                SwanApplication app = application;
                long deadline = this.deadline;
                Intent intent = this.intent;
                int flags = this.flags;
                // Returns without action if the service is destroyed or l no longer equals the
                // captured start id, so an outdated replay cannot restart or stop a newer request.
                if (self.destroyed || self.l != written) break;
                if (self.k != null) {
                    self.handler.removeCallbacks(self.k);
                }
                self.k = null;
                // The deadline is compared with elapsedRealtime, so it is a monotonic uptime
                // value; reaching it, or an inactive startup, ends this start id instead of
                // retrying.
                if (!app.startup.active || SystemClock.elapsedRealtime() >= deadline) {
                    self.stopForStartId(written, "startup-failed");
                    break;
                }
                self.onStartCommand(intent, flags, written);
                break;
            default:
                CharonVpnService.b((CharonVpnService) service, startId, application, this.deadline, this.intent, this.flags);
                break;
        }
    }
}
