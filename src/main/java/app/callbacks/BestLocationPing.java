/*
 * Pings a list of servers concurrently and reports the outcome through a callback holder. run()
 * picks a connect timeout from the current VPN country and a remote country list, and chooses a
 * physical network for the probes. It then schedules one ServerPingTask per item on
 * ProxyProbe.schedulePool; the tasks share a 50-permit semaphore, counters, two synchronized
 * result lists and a latch. It waits on the latch for a timeout scaled to the list size and stores
 * the lists in a PingResult. Finally it dispatches on callback.kind, either to an
 * analytics-and-ResultCallback path or to a SwitchRunnable posted to a ServerGroupActivity's UI
 * thread.
 */
package app.callbacks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.ui.ServerGroupActivity;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.ui.model.HaloServerRemote;
import com.fenrivel.haloswan.ui.model.PingResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.ui.handlers.SwitchRunnable;
import app.teltetor.AppRuntimeHelper;
import app.teltetor.ResultCallback;
import app.teltetor.VpnManager;
import app.remote2.RemoteConfigManager;
import installation.CheckoutStateHolder;

public final class BestLocationPing implements Runnable {
    public final List items;
    /**
     * Holder whose kind, payload and target decide the final dispatch; run() dereferences it after
     * pinging even for an empty list, so it must not be null.
     */
    public final CheckoutStateHolder callback;

    public BestLocationPing(List items, CheckoutStateHolder callback) {
        this.items = items;
        this.callback = callback;
    }

    @Override
    public final void run() {
        PingResult result = new PingResult();

        List items = this.items;
        CheckoutStateHolder callback = this.callback;

        // A null or empty list skips all probing and leaves both result lists empty, but the
        // dispatch at the end still runs.
        if (items != null && !items.isEmpty()) {
            int listSize = items.size();
            String currentCountry = VpnManager.getInstance().currentCountry();
            AppRuntimeHelper.getAdListHolder();
            HaloServerRemote configureRemote = RemoteConfigManager.loadRemote();
            // The remote geoCountry value is a comma-separated list of country codes; a missing
            // config or a blank value falls back to IR,RU below.
            String configureCountries = (configureRemote != null) ? configureRemote.geoCountry : null;

            if (VpnUtils.isBlankString(configureCountries)) {
                configureCountries = "IR,RU";
            }

            Context appContext = SwanApplication.appContext;
            Set<String> configured = new HashSet<>();

            String[] parts = configureCountries.split(",");

            for (int i = 0; i < parts.length; i++) {
                // Entries are upper-cased here but trimmed only when compared, so a config of "CN,
                // KZ" stores " KZ" and still matches a current country of "kz".
                configured.add(parts[i].toUpperCase());
            }

            boolean isHighRiskCountry = false;

            // currentCountry must be non-null whenever items is non-empty, since it is trimmed
            // without a check.
            String normalizedCurrentCountry = currentCountry.trim().toUpperCase(Locale.US);

            // These five codes count as high-risk even when the remote list leaves them out.
            if (
                    "IR".equals(normalizedCurrentCountry)
                            || "TM".equals(normalizedCurrentCountry)
                            || "MM".equals(normalizedCurrentCountry)
                            || "AF".equals(normalizedCurrentCountry)
                            || "RU".equals(normalizedCurrentCountry)
            ) {
                isHighRiskCountry = true;
            }
            else {
                Iterator iterator = configured.iterator();

                while (iterator.hasNext()) {
                    String configuredCountry = (String) iterator.next();

                    if (configuredCountry != null) {
                        String normalizedConfiguredCountry =
                                configuredCountry.trim().toUpperCase(Locale.US);

                        if (normalizedCurrentCountry.equals(normalizedConfiguredCountry)) {
                            isHighRiskCountry = true;
                            break;
                        }
                    }
                }
            }

            // Restricted countries get a longer connect timeout.
            int connectTimeoutMs = isHighRiskCountry
                    ? 1500
                    : 1000;

            Network physicalNetwork = null;

            // Use the active network if it passes the strict check, else the first strict match
            // among all networks, else the first one passing the relaxed check.
            try {
                Context context = SwanApplication.appContext;
                ConnectivityManager connectivityManager = null;

                if (context != null) {
                    connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                }

                if (connectivityManager != null) {
                    Network activeNetwork = connectivityManager.getActiveNetwork();

                    if (ProxyProbe.hasUsableNetwork(connectivityManager, activeNetwork, true)) {
                        physicalNetwork = activeNetwork;
                    }
                    else {
                        Network fallbackNetwork = null;
                        Network[] allNetworks = connectivityManager.getAllNetworks();

                        Network physicalNetworkCandidate = null;

                        for (Network candidate : allNetworks) {
                            if (ProxyProbe.hasUsableNetwork(connectivityManager, candidate, true)) {
                                physicalNetworkCandidate = candidate;
                                break;
                            }

                            // A relaxed match is only remembered as a fallback; the loop stops at
                            // the first strict match, which takes precedence.
                            if (fallbackNetwork == null && ProxyProbe.hasUsableNetwork(connectivityManager, candidate, false)) {
                                fallbackNetwork = candidate;
                            }
                        }

                        physicalNetwork = physicalNetworkCandidate;

                        if (physicalNetworkCandidate == null) {
                            physicalNetwork = fallbackNetwork;
                        }
                    }
                }
            } catch (RuntimeException e) {
                String fallbackReason = "physical network selection";
                String fallbackMessage =
                        "[BestLocationPing] "
                                + fallbackReason
                                + " failed: "
                                + e.getClass().getSimpleName();


                // Any runtime failure during selection leaves the network null, and the probes are
                // then scheduled with a null network.
                physicalNetwork = null;
            }
            if (physicalNetwork != null) {
                try {
                    Context context = SwanApplication.appContext;
                    ConnectivityManager connectivityManager = null;
                    if (context != null) {
                        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    }
                    NetworkCapabilities caps = null;
                    if (connectivityManager != null) {
                        caps = connectivityManager.getNetworkCapabilities(physicalNetwork);
                    }
                    String kind = "physical";
                    if (caps != null) {
                        kind = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                ? "wifi"
                                : (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                ? "cellular"
                                : (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "physical"));
                    }
                    String networkLabel = kind + ":" + physicalNetwork;
                } catch (RuntimeException e) {
                    String networkLabel = "physical:" + physicalNetwork;
                }
            }


            // Collect all successful and failed results concurrently with thread-safe collections.
            List<HaloServer> runPingUnits = Collections.synchronizedList(new ArrayList<>());
            // Starts as a copy of every input server, while the success list starts empty.
            List<HaloServer> failedServers = Collections.synchronizedList(new ArrayList<>(items));
            ConcurrentHashMap<String, AtomicInteger> reasonCount = new ConcurrentHashMap<>();
            // Count success.
            AtomicInteger successArray = new AtomicInteger(0);
            AtomicInteger failCount = new AtomicInteger(0);

            List taskList = Collections.synchronizedList(new ArrayList<>());

            // Create a latch to wait for all submitted workers.
            CountDownLatch latch = new CountDownLatch(listSize);
            // Also used as the permit count of the semaphore shared by all tasks.
            int batchSize = 50;
            // Count batches.
            int batches = Math.max(1, (listSize + batchSize - 1) / batchSize);
            // Overall wait budget: for 120 items at 1000 ms, batches = (120 + 49) / 50 = 3, giving
            // 3 * (2000 + 250) + 2000 = 8750 ms, which lies between the 5 s floor and the 60 s cap
            // applied next.
            long remoteConfigLong = Math.max(
                    TimeUnit.SECONDS.toMillis(5),
                    batches
                            * (connectTimeoutMs * 2L + 250L)
                            + 2_000L
            );
            // With the 1500 ms timeout the 60 s cap takes over from 18 batches (851 items): 18 *
            // 3250 + 2000 = 60500, while 17 batches give 57250.
            long dynamicTimeoutMs = Math.min(TimeUnit.SECONDS.toMillis(60), remoteConfigLong);
            final Network finalPhysicalNetwork = physicalNetwork;

            final Semaphore globalPingLimiter = new Semaphore(batchSize);

            int index = 0;
            // One task per list index; each gets the whole list plus its index, and the latch
            // count equals the number of tasks scheduled here.
            for (int index2 = index; index2 < listSize; ++index2) {
                ProxyProbe.schedulePool.execute(new ServerPingTask(globalPingLimiter,
                        items,
                        index2,
                        reasonCount, taskList, finalPhysicalNetwork, connectTimeoutMs, successArray, failCount, runPingUnits, failedServers, callback, latch));
            }

            try {
                // Wait for all workers to finish with a timeout.
                if (!latch.await(dynamicTimeoutMs, TimeUnit.MILLISECONDS)) {

                    long pending = latch.getCount();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see the interruption; the
                // partial results are still reported.
                Thread.currentThread().interrupt();


            }

            // The same synchronized list objects given to the tasks are stored, not snapshots, so
            // tasks that outlive the wait still share them.
            result.pingSuccessList = runPingUnits;
            result.pingFailList = failedServers;

            int successHalo = runPingUnits.size();

            int failHalo = failedServers.size();
            int callSuccess = successArray.get();
            int callFail = failCount.get();
            // The TreeMap gives the failure-reason counts a key-sorted order.
            Map<String, Integer> unitCount = new TreeMap<>();

            for (Map.Entry<String, AtomicInteger> syncTag : reasonCount.entrySet()) {
                unitCount.put(syncTag.getKey(), syncTag.getValue().get());
            }

            String reasonSummary = String.valueOf(unitCount);
        } else {
            // Both fields point to the same immutable empty list.
            result.pingFailList = result.pingSuccessList = Collections.EMPTY_LIST;
        }

        List<HaloServer> haloServers = result.pingSuccessList;
        List<HaloServer> failedList = result.pingFailList;

        // Kind 26 reports to a ResultCallback; any other kind expects target to be a
        // ServerGroupActivity.
        switch (callback.kind) {
            case 26:
                // The payload list, not the ping result, is what gets counted, reset and passed
                // on.
                List<HaloServer> servers = (List) callback.payload;
                int totalPing = servers.size() ;
                int successCount = haloServers.size();
                int failCount = failedList.size();
                FirebaseAnalytics analytics = VpnAnalytics.analytics;
                Bundle bundle = new Bundle();
                // Counts are sent as strings; totalPing comes from the payload, while the success
                // and fail counts come from the result lists.
                bundle.putString("totalPing", "" + totalPing);
                bundle.putString("successCount", "" + successCount);
                bundle.putString("failCount", "" + failCount);
                VpnAnalytics.logEventRaw(bundle, "api_ping_finish");

                haloServers.size();

                // Clears connectRecord on every non-null payload server before the list is handed
                // over.
                for (HaloServer haloServer : servers) {
                    if (haloServer != null) {
                        haloServer.connectRecord = 0;
                    }
                }

                ((ResultCallback) callback.target).onSuccess(servers);
                return;

            default:
                ServerGroupActivity activity = (ServerGroupActivity) callback.target;

                // Posts the switch to the activity's UI thread instead of running it on the thread
                // executing run(); the ping result is not passed along.
                activity.runOnUiThread(new SwitchRunnable(callback, 0));
                break;
        }
    }
}
