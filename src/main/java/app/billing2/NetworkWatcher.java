/*
 * Registers one callback for the system's default network when built and removes it in close(), so
 * each watcher owns one registration. The same callback instance is kept in a field because
 * unregistering needs the very object that was registered.
 */
package app.billing2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenrivel.haloswan.ui.MainActivity;

import offerstate.NetworkListener;

/** Watches the default network until closed. */
public final class NetworkWatcher implements AutoCloseable {
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final NetworkListener listener;
    public final ConnectivityManager connectivityManager;
    public final NetworkRecoveryCallback callback = new NetworkRecoveryCallback(this);
    public boolean defaultNetworkActive;
    public Network activeNetwork;
    public boolean closed;

    public NetworkWatcher(MainActivity activity, NetworkListener listener) {
        this.listener = listener;
        connectivityManager = (ConnectivityManager)
                activity.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            try {
                // A registration failure is logged and swallowed. The watcher then stays inactive,
                // and close() still tries to unregister.
                connectivityManager.registerDefaultNetworkCallback(callback);
            } catch (RuntimeException e) {
                String message = "Network recovery registration failed: "
                        + e.getClass().getSimpleName();
                Log.w("NetworkWatcher", message, e);
            }
        }
    }

    @Override
    public void close() {
        closed = true;
        // A null token removes every pending callback and message on this handler, so nothing
        // queued before close() runs afterwards.
        handler.removeCallbacksAndMessages(null);
        try {
            if (connectivityManager != null) {
                // Unregistering a callback that was never registered throws, which the catch below
                // absorbs.
                connectivityManager.unregisterNetworkCallback(callback);
            }
        } catch (RuntimeException unregistered) {
        }
    }

}
