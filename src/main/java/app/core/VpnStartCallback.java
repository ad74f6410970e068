package app.core;

import android.content.Context;

import app.functions.Invokable;
import app.lang.UnitResult;
import app.vpn.VpnServiceBase;

import com.inmobi.media.Y9;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.belvetec.ang.service.V2RayVpnService;

/**
 * kind is fixed by the constructor used: 0 for the VPN start, 1 for the other form. service and
 * server hold different types in each. Both constructors assign connectionId.
 */
public final class VpnStartCallback implements Invokable {
    public final int kind;

    public final Object service;
    public final Object server;

    public VpnStartCallback(VpnServiceBase service, long connectionId, HaloServer server) {
        this.kind = 0;
        this.service = service;
        this.connectionId = connectionId;
        this.server = server;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0: {
                VpnServiceBase svc = (VpnServiceBase) service;
                HaloServer srv = (HaloServer) server;
                ((V2RayVpnService) svc).handleConnection(connectionId, srv);
                return UnitResult.INSTANCE;
            }
            default:
                return com.inmobi.media.r_2.a((Y9) service, (Context) server, connectionId);
        }
    }

    public final long connectionId;

    public VpnStartCallback(Y9 y, Context context, long cid) {
        this.kind = 1;
        this.service = y;
        this.server = context;
        this.connectionId = cid;
    }
}
