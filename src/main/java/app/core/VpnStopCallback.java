package app.core;

import app.vpn.VpnServiceBase;

import com.fenrivel.haloswan.ui.model.HaloServer;
import com.belvetec.ang.service.V2RayVpnService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Both kinds pass the connection id and server to handleConnection, read from state when invoke
 * runs rather than at construction. A service of another type throws ClassCastException. The
 * result is always Unit.INSTANCE.
 */
public final class VpnStopCallback implements Function0 {
    public final int kind;
    public final VpnServiceBase service;
    public final CoreOwner state;

    public VpnStopCallback(int kind, CoreOwner state, VpnServiceBase service) {
        this.kind = kind;
        this.service = service;
        this.state = state;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0: {
                long connectionId = state.connectionId;
                HaloServer haloServer = state.server;
                ((V2RayVpnService) service).handleConnection(connectionId, haloServer);
                break;
            }
            default: {
                long cid = state.connectionId;
                HaloServer haloServer2 = state.server;
                ((V2RayVpnService) service).handleConnection(cid, haloServer2);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
