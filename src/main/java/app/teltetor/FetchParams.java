/*
 * Bundles the arguments of one server fetch. Only mode 2 takes the current telemetry connection id
 * as token, and other modes leave it null; the flags argument is not kept.
 */
package app.teltetor;

import app.telemetry.Telemetry;

public final class FetchParams {
    public final VpnManager request;
    public final int mode;
    public final boolean refresh;
    public final ResultCallback callback;
    public final String token;

    public FetchParams(VpnManager vpnmanager, int flags, int mode, boolean refresh, ResultCallback callback) {
        this.request = vpnmanager;
        this.mode = mode;
        this.refresh = refresh;
        this.callback = callback;
        this.token = mode == 2 ? Telemetry.TELEMETRY.getCurrentConnectionId() : null;
    }
}
