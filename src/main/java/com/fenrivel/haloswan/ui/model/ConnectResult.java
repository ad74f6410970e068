/*
 * Groups one connection attempt's step, attempt count, VPN error state and target server.
 */
package com.fenrivel.haloswan.ui.model;

import org.strongswan.android.logic.VpnStateService;

public class ConnectResult {
    public int connectStep;
    public int connectCount;
    public VpnStateService.ErrorState error;
    public HaloServer server;

    public String getServerDomain() {
        // Returns "" when no server is set, but a set server with a null domain still yields null.
        return this.server != null ? this.server.serverDomain : "";
    }
}
