package app.config;

import android.util.Log;

import app.teltetor.ResultCallback;

import java.util.List;

/**
 * Kind 24 is the result callback of start-up step 3: the server list is applied to VpnManager on
 * the way, so this only records how the load ended.
 */
public final class ProviderSupplier implements ResultCallback {
    public final int kind;

    public ProviderSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public void onSuccess(List earlyServers) {
        Log.i("SwanStartup", "server_list_ready count=" + (earlyServers == null ? 0 : earlyServers.size()));
    }

    @Override
    public void onFailure2(String msg) {
        Log.w("SwanStartup", "server_list_failed msg=" + msg);
    }
}
