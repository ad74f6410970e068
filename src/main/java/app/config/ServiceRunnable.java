package app.config;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.fenrivel.haloswan.ui.model.HaloServer;

import org.strongswan.android.logic.VpnStateService;

/**
 * Runs one of four tasks chosen by kind. The fields are shared, so the types of payload, target
 * and owner change with kind. (Kinds 0 to 2, Play services measurement tasks, stand in
 * leftout/app/config/ServiceRunnable.java.)
 */
public final class ServiceRunnable implements Runnable {
    public final int kind;
    public final boolean omitPayload;
    public final Object payload;
    public final Object target; // zzr or Context
    public final Object owner; // Used for zznl / VpnStateService

    /**
     * Constructor for Halo Server
     */
    public ServiceRunnable(VpnStateService vpnStateService, boolean isConnectAction, Context context, HaloServer server) {
        this.kind = 3;
        this.owner = vpnStateService;
        // For this task omitPayload carries the connect flag instead of acting as a payload
        // switch.
        this.omitPayload = isConnectAction;
        this.target = context;
        this.payload = server;
    }

    @Override
    public final void run() {
        // Arrow cases do not fall through, so each run executes exactly one branch.
        switch (kind) {
            // This branch handles kind 3 and every kind not matched above.
            default -> {
                VpnStateService vpnStateService = (VpnStateService) owner;

                vpnStateService.y = null;
                if (omitPayload) {
                    // The deadline and the delayed t runnable use the same 12 s window. For
                    // example, elapsedRealtime 5000 gives a deadline of 17000.
                    final long deadline = SystemClock.elapsedRealtime() + 12000L;
                    vpnStateService.handler.postDelayed(vpnStateService.t, 12000L);
                    vpnStateService.w((Context) target, (HaloServer) payload, false, deadline);
                }
                else {
                    final Bundle vpnOptions = new Bundle();
                    vpnOptions.putSerializable("action_default_vpn_server", (HaloServer) payload);
                    vpnStateService.t(vpnOptions);

                    // strongSwanConnectTimeout is posted 15 s after t has been handed the options bundle.
                    vpnStateService.handler.postDelayed(vpnStateService.strongSwanConnectTimeout, 15000L);
                }
            }
        }
    }
}
