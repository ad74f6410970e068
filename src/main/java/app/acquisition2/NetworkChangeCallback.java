/*
 * Watches connectivity and runs the listener only when the device goes from having no qualifying
 * network to having one. Each of the three callback events re-checks all networks through
 * NetworkUtils rather than using the network passed in. The last result is kept in wasAvailable,
 * which is seeded at construction.
 */
package app.acquisition2;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.core.StartupTask;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final ConnectivityManager manager;
    public boolean wasAvailable;
    public final StartupTask changeListener;

    public NetworkChangeCallback(ConnectivityManager connectivityManager, StartupTask changeListener) {
        this.manager = connectivityManager;
        this.changeListener = changeListener;
        this.wasAvailable = NetworkUtils.hasInternetCapability(connectivityManager);
    }

    /**
     * synchronized keeps the read, compare and write of wasAvailable together when events arrive
     * close together; a lost network only updates the flag.
     */
    public final synchronized void checkNetwork() {
        boolean hasInternetCapability = NetworkUtils.hasInternetCapability(this.manager);
        boolean becameAvailable = false;
        if (!this.wasAvailable && hasInternetCapability) {
            becameAvailable = true;
        }
        this.wasAvailable = hasInternetCapability;
        if (becameAvailable) {
            this.changeListener.run();
        }
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        checkNetwork();
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        checkNetwork();
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        checkNetwork();
    }
}
