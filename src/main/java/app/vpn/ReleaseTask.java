/*
 * Runnable posted to the service handler: kind 0 clears q and calls c() every time, while any
 * other kind does so only if q is still set, and then also calls o with a reason.
 */
package app.vpn;

import com.belvetec.ang.service.V2RayVpnService;

public final class ReleaseTask implements Runnable {
    public final int kind;
    public final V2RayVpnService service;

    public ReleaseTask(V2RayVpnService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        V2RayVpnService service = this.service;
        switch (kind) {
            case 0:
                service.q = false;
                service.c();
                return;
            default:
                if (service.q) {
                    service.q = false;
                    service.c();
                    service.o("release-warm");
                }
                return;
        }
    }
}
