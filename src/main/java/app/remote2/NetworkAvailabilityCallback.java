/*
 * Reacts to Android network callbacks and, the first time any reported network has internet
 * capability, cancels a pending timeout on the handler, runs the availability action inline and
 * then posts the remote refresh to the same handler. The AtomicBoolean passed in is the single
 * gate for this sequence. Only one of onAvailable and onCapabilitiesChanged performs it, even when
 * both report the same network or run concurrently.
 */
package app.remote2;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

import app.dispatch3.SwitchRunnable;
import app.ui.handlers.DispatchRunnable;

public final class NetworkAvailabilityCallback extends ConnectivityManager.NetworkCallback {
    public final AtomicBoolean notified;
    public final Handler handler;
    public final SwitchRunnable timeoutCallback;
    public final DispatchRunnable availableAction;
    public final RemoteRefreshTask refreshAction;
    public final ConnectivityManager connectivityManager;

    public NetworkAvailabilityCallback(AtomicBoolean notified,
                                       Handler handler,
                                       SwitchRunnable timeoutCallback,
                                       DispatchRunnable availableAction,
                                       RemoteRefreshTask refreshAction,
                                       ConnectivityManager connectivityManager) {
        this.notified = notified;
        this.handler = handler;
        this.timeoutCallback = timeoutCallback;
        this.availableAction = availableAction;
        this.refreshAction = refreshAction;
        this.connectivityManager = connectivityManager;
    }

    /** Fires once, on the first network with internet capability. */
    public final void handleCapabilities(NetworkCapabilities caps) {
        if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            // compareAndSet lets only the first caller through; every later internet-capable
            // report returns here without touching the handler.
            if (!notified.compareAndSet(false, true)) return;
            Handler h = handler;
            SwitchRunnable tc = timeoutCallback;
            // Removing the timeout runnable first means it cannot also run afterwards, provided it
            // was posted on this same handler.
            h.removeCallbacks(tc);
            DispatchRunnable ac = availableAction;
            ac.run();
            // Posted rather than run, so the refresh executes later on the handler's looper
            // thread.
            h.post(refreshAction);
        }
    }

    @Override public final void onAvailable(Network network) {
        // Any RuntimeException from the capability lookup is swallowed, leaving
        // onCapabilitiesChanged as the remaining way to fire.
        try {
            handleCapabilities(connectivityManager.getNetworkCapabilities(network));
        } catch (RuntimeException ignored) {}
    }

    @Override public final void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        handleCapabilities(caps);
    }
}
