package app.config;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.measurement.internal.zzah;
import com.google.android.gms.measurement.internal.zzbh;
import com.google.android.gms.measurement.internal.zzgb;
import com.google.android.gms.measurement.internal.zzgu;
import com.google.android.gms.measurement.internal.zzic;
import com.google.android.gms.measurement.internal.zznl;
import com.google.android.gms.measurement.internal.zzpl;
import com.google.android.gms.measurement.internal.zzr;
import com.fenrivel.haloswan.ui.model.HaloServer;

import java.util.Objects;

import org.strongswan.android.logic.VpnStateService;

/**
 * Runs one of four tasks chosen by kind. The fields are shared, so the types of payload, target
 * and owner change with kind.
 */
public final class ServiceRunnable implements Runnable {
    public final int kind;
    public final boolean omitPayload;
    public final Object payload;
    public final Object target; // zzr or Context
    public final Object owner; // Used for zznl / VpnStateService

    /**
     * Constructor for measurement service tasks of the given kind
     */
    public ServiceRunnable(zznl service, zzr data, boolean omitPayload, AbstractSafeParcelable safeParcelable, int kind) {
        // kind is stored as given. Any value outside 0 to 2 runs the VPN branch and casts owner to
        // VpnStateService.
        this.kind = kind;
        this.target = data;
        this.omitPayload = omitPayload;
        this.payload = safeParcelable;
        this.owner = service;
    }

    /**
     * Constructor for conditional user properties
     */
    public ServiceRunnable(zznl service, zzr data, boolean omitPayload, zzah conditionalProperty) {
        this.kind = 2;
        this.target = data;
        this.omitPayload = omitPayload;
        this.payload = conditionalProperty;
        this.owner = Objects.requireNonNull(service);
    }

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
            case 0 -> {
                zznl service = (zznl) owner;

                zzgb client = service.e;
                // With no client the data is logged and dropped, and Q is not called.
                if (client == null) {
                    zzgu log = ((zzic) service.b).g;
                    zzic.l(log);
                    log.g.a("Discarding data. Failed to set user property");
                }
                else {
                    zzr data = (zzr) target;
                    // When omitPayload is set, V gets null in place of the payload.
                    service.V(client, omitPayload ? null : (zzpl) payload, data);
                    service.Q();
                }
            }
            case 1 -> {
                zznl service = (zznl) owner;

                zzgb client = service.e;
                if (client == null) {
                    zzgu log = ((zzic) service.b).g;
                    zzic.l(log);
                    log.g.a("Discarding data. Failed to send event to service");
                }
                else {
                    zzr data = (zzr) target;
                    service.V(client, omitPayload ? null : (zzbh) payload, data);
                    service.Q();
                }
            }
            case 2 -> {
                zznl service = (zznl) owner;
                zzgb remote = service.e;

                if (remote == null) {
                    zzgu log = ((zzic) service.b).g;
                    zzic.l(log);
                    log.g.a("Discarding data. Failed to send conditional user property to service");
                }
                else {
                    zzr data = (zzr) target;
                    service.V(remote, omitPayload ? null : (zzah) payload, data);
                    service.Q();
                }
            }
            // This branch handles kind 3 and every kind not matched above.
            default -> {
                VpnStateService vpnStateService = (VpnStateService) owner;

                vpnStateService.y = null;
                if (omitPayload) {
                    // The deadline and the delayed t runnable use the same 12 s window. For
                    // example, elapsedRealtime 5000 gives a deadline of 17000.
                    final long deadline = SystemClock.elapsedRealtime() + 12000L;
                    vpnStateService.f.postDelayed(vpnStateService.t, 12000L);
                    vpnStateService.w((Context) target, (HaloServer) payload, false, deadline);
                }
                else {
                    final Bundle vpnOptions = new Bundle();
                    vpnOptions.putSerializable("action_default_vpn_server", (HaloServer) payload);
                    vpnStateService.t(vpnOptions);

                    // p is posted 15 s after t has been handed the options bundle.
                    vpnStateService.f.postDelayed(vpnStateService.p, 15000L);
                }
            }
        }
    }
}
