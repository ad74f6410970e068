/*
 * Picks an id for the current non-VPN internet network and keeps per-network cache state in one
 * shared instance, clearing it whenever that id changes. refreshServerHost moves off the main
 * thread onto a single daemon executor. It then checks the readiness flags, VPN state and network
 * id, and stops early when a cached result exists for that network. Otherwise it records the
 * network and registers a ServerRefreshTrigger with RemoteConfigManager.requestWhenOnline. The
 * synchronized methods guard the cache, current network and generation fields, and
 * RemoteAttemptTask locks the same instance to read the generation and bump sequence.
 */
package app.remote2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.callbacks.VpnUtils;
import app.teltetor.CountryRules;
import app.vpn.DaemonThreadFactory;

public final class NetworkHostResolver {
    public static final NetworkHostResolver instance = new NetworkHostResolver();
    /**
     * A single thread runs the submitted refreshes one after another, never in parallel.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory(8));

    public static final AtomicBoolean initialized = new AtomicBoolean();

    /**
     * Cleared together with cachedNetwork and resultValid by setCurrentNetwork when the network id
     * switches.
     */
    public String cachedResult;
    public String cachedNetwork;
    public boolean resultValid;

    public String currentNetwork;

    /** Generation counter, incremented every time the current network changes. */
    public long networkGeneration;

    /**
     * Bumped by RemoteAttemptTask while holding this instance's lock; it is never reset here, not
     * even on a network switch.
     */
    public long sequence;

    /**
     * Both CountryRules flags must be true; either one being false blocks refreshServerHost.
     */
    public static boolean isNetworkReady() {
        return CountryRules.getInstance().canReloadSixtersData.get()
                && CountryRules.getInstance().appForeground.get();
    }

    public static boolean isAsNumber(String s) {
        // Matches the whole string "AS" plus 1 to 10 digits with no leading zero, so "AS123"
        // passes while "AS0", "AS012" and "as123" fail.
        return s != null && s.matches("AS[1-9][0-9]{0,9}");
    }

    public static boolean isVpnActive(Context context) {
        return context != null && VpnUtils.hasVpnNetwork(context);
    }

    /** Returns the active non-VPN internet network, else the best-scoring one
     *  (validated first, then Wi-Fi, cellular, ethernet). */
    public static String getActiveNetworkId(Context context) {
        if (context == null) return null;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            Network activeNet = cm.getActiveNetwork();
            NetworkCapabilities activeCaps = activeNet == null ? null : cm.getNetworkCapabilities(activeNet);
            // The active network is used as-is only when it is neither a VPN nor lacking internet
            // capability; otherwise every network is scored.
            if (activeCaps != null && !activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    && activeCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return activeNet.toString();
            }
            Network best = null;
            int bestScore = -1;
            for (Network net : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                if (caps == null) continue;
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
                // Validation adds 10 and transport adds at most 3, so validated always outranks
                // unvalidated: validated Wi-Fi scores 13, validated cellular 12, unvalidated Wi-Fi
                // 3. Ties keep the earlier network because the comparison is strict.
                int score = (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 10 : 0)
                        + (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 3
                        : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 2
                        : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? 1 : 0);
                if (score > bestScore) {
                    bestScore = score;
                    best = net;
                }
            }
            // bestScore starts at -1, so any eligible network wins, even with score 0; null only
            // when none qualifies.
            return best != null ? best.toString() : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static void refreshServerHost(Context context) {
        // On the main looper the call re-submits itself to the executor with the application
        // context; that rerun is off the main looper and goes on to the checks.
        if (context != null && Looper.myLooper() == Looper.getMainLooper()) {
            final Context appContext = context.getApplicationContext();
            executor.execute(() -> refreshServerHost(appContext));
            return;
        }
        if (context == null || !isNetworkReady() || isVpnActive(context)) return;
        String networkId = getActiveNetworkId(context);
        if (networkId == null) return;
        // A non-null result cached for this exact network ends the refresh; a different or missing
        // cached network lets it proceed.
        if (instance.getCachedResult(networkId, true, false) != null) return;
        instance.setCurrentNetwork(networkId);
        RemoteConfigManager.requestWhenOnline(new ServerRefreshTrigger(context, networkId));
    }

    public final synchronized String getCachedResult(String network, boolean forceRefresh, boolean useCachedIps) {
        // Only the combination forceRefresh true, useCachedIps false and a matching network
        // returns the cache; every other combination yields null.
        if (forceRefresh && !useCachedIps && network != null && network.equals(cachedNetwork)) {
            return cachedResult;
        }
        return null;
    }

    public final synchronized void setCurrentNetwork(String networkId) {
        if (networkId == null) return;
        String previous = currentNetwork;
        // The first recorded id, with previous null, and a repeat of the same id change nothing;
        // going from "100" to "101" bumps the generation and empties the cache.
        if (previous != null && !previous.equals(networkId)) {
            // Network switched: invalidate the cached result and bump the generation.
            networkGeneration++;
            cachedResult = null;
            cachedNetwork = null;
            resultValid = false;
        }
        currentNetwork = networkId;
    }
}
