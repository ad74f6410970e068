/*
 * Holds the process-wide network callback registration used by AcquisitionController.start, and
 * tests current connectivity.
 */
package app.acquisition2;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class NetworkUtils {
    public static NetworkChangeCallback callback;
    public static final AtomicBoolean registered = new AtomicBoolean();

    /**
     * True if any network has capability 12 and lacks transport 4. Networks with null capabilities
     * are skipped, and an empty network list gives false.
     */
    public static boolean hasInternetCapability(ConnectivityManager connectivityManager) {
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities != null && !networkCapabilities.hasTransport(4) && networkCapabilities.hasCapability(12)) {
                return true;
            }
        }
        return false;
    }
}
