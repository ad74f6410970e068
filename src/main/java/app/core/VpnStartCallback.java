/*
 * Defers a VPN start. It captures the service, connection id and server at construction, and on
 * invoke calls handleConnection on the service as a V2RayVpnService and returns Unit.INSTANCE.
 * DispatchTask kind 0 builds it and hands it to CoreLifecycle.runIfOwned.
 */
package app.core;

import app.vpn.VpnServiceBase;

import com.fenrivel.haloswan.ui.model.HaloServer;
import com.belvetec.ang.service.V2RayVpnService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * kind is fixed by the constructor used: 0 for the VPN start. (The other form, kind 1, stands in
 * leftout/app/core/VpnStartCallback.java.)
 */
public final class VpnStartCallback implements Function0 {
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
                // A service of any other VpnServiceBase type throws ClassCastException at this
                // cast when invoke runs.
                VpnServiceBase svc = (VpnServiceBase) service;
                HaloServer srv = (HaloServer) server;
                ((V2RayVpnService) svc).handleConnection(connectionId, srv);
                return Unit.INSTANCE;
            }
        }
        throw new UnsupportedOperationException("kind " + kind);
    }

    public final long connectionId;
}
