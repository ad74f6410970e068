package app.billing2;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * The default-network callback of a NetworkWatcher. Its state changes on the watcher's main-thread
 * handler; a default network that comes up while none was active runs the watcher's listener.
 */
public final class NetworkRecoveryCallback extends ConnectivityManager.NetworkCallback {
    public final NetworkWatcher watcher;

    public NetworkRecoveryCallback(NetworkWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void onAvailable(Network network) {
        NetworkWatcher watcher = this.watcher;
        watcher.handler.post(() -> {
            if (watcher.closed) {
                return;
            }
            boolean wasActive = watcher.defaultNetworkActive;
            watcher.activeNetwork = network;
            watcher.defaultNetworkActive = true;
            if (!wasActive) {
                watcher.listener.run();
            }
        });
    }

    @Override
    public void onLost(Network network) {
        NetworkWatcher watcher = this.watcher;
        watcher.handler.post(() -> {
            // A loss of a network that is no longer the default one changes nothing.
            if (watcher.closed || !network.equals(watcher.activeNetwork)) {
                return;
            }
            watcher.activeNetwork = null;
            watcher.defaultNetworkActive = false;
        });
    }
}
