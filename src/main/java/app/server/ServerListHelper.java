/*
 * Filters a server group down to its useful servers and starts background location pings.
 * refreshUsefulServers checks each server against VpnManager's shared otherSet of domain#protocol
 * keys and drops the ones already covered. It stores the rest, sorted, on the title, together with
 * a count of servers whose pingResult2 is 2. executeAsync hands a list to BestLocationPing on
 * ProxyProbe's pool and returns without waiting.
 */
package app.server;

import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.ui.model.HaloServerTitle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import app.callbacks.BestLocationPing;
import app.callbacks.ProxyProbe;
import app.callbacks.VpnUtils;
import app.compare.ItemComparator;
import app.teltetor.ResultCallback;
import app.teltetor.VpnManager;
import app.tasks.TaskQueue;
import installation.CheckoutStateHolder;

public abstract class ServerListHelper {
    public static final AtomicLong nextId = new AtomicLong();
    public static final TaskQueue threadPool = new TaskQueue(4);
    /**
     * Shared comparator used to sort each title's useful-server list in place.
     */
    public static final ItemComparator serverComparator = new ItemComparator(18);

    public static void refreshUsefulServers(HaloServerTitle haloServerTitle) {
        List<HaloServer> haloServers = haloServerTitle.haloServers;
        ArrayList arrayList = new ArrayList();
        Iterator it = haloServers.iterator();
        int i = 0;
        while (it.hasNext()) {
            boolean isRepeat;
            HaloServer haloServer = (HaloServer) it.next();
            if (haloServer == null) {
                continue;
            } else {
                String domain;
                // The key's domain is serverDomain, else serverIp, else the empty string; for
                // example, a null domain and serverIp s give keys that start with s#.
                if (haloServer.serverDomain == null || haloServer.serverDomain.isEmpty()) {
                    domain = haloServer.serverIp == null ? "" : haloServer.serverIp;
                } else {
                    domain = haloServer.serverDomain;
                }
                HashSet hashSet = VpnManager.getInstance().otherSet;
                // With no protocol queue, a single key built from the preferred protocol is
                // checked; a null protocol leaves an empty suffix, as in domain#.
                if (haloServer.supportedProtocolQueue == null || haloServer.supportedProtocolQueue.isEmpty()) {
                    String preferredProtocol = VpnUtils.getPreferredProtocol(haloServer);
                    String concat = domain + "#" + (preferredProtocol == null ? "" : preferredProtocol);
                    isRepeat = hashSet.contains(concat);
                } else {
                    // Repeated only when every "domain#protocol" key is already in the set
                    isRepeat = true;
                    // Example: domain d, queue [p, q] and a set holding only d#p; d#q is missing,
                    // so the server stays useful.
                    for (String str2 : haloServer.supportedProtocolQueue) {
                        if (!hashSet.contains((domain == null ? "" : domain) + "#" + (str2 == null ? "" : str2))) {
                            isRepeat = false;
                            break;
                        }
                    }
                }
            }
            if (isRepeat) {
                // Repeats are set to -1 before the count below, so a repeat is never counted even
                // if its pingResult2 was 2.
                haloServer.pingResult2 = -1;
            } else {
                arrayList.add(haloServer);
            }
            if (haloServer.pingResult2 == 2) {
                i++;
            }
        }
        haloServerTitle.usefulHaloServers = arrayList;
        haloServerTitle.pingSuccessCount = i;
        // Sorting after the assignment still orders the stored list, because the same list object
        // is sorted in place.
        Collections.sort(arrayList, serverComparator);
        SwanApplication.getInstance();
    }

    public static void executeAsync(List arrayList, ResultCallback resultCallback) {
        // A null list becomes an empty one, so the ping task always receives a list.
        if (arrayList == null) {
            arrayList = new ArrayList();
        }
        arrayList.size();
        CheckoutStateHolder holder = new CheckoutStateHolder(26, arrayList, resultCallback);
        BestLocationPing bestLocationPing = new BestLocationPing(arrayList, holder);
        // The callback reaches the task only inside the holder; this method queues the work on
        // ProxyProbe.schedulePool and does not wait for it.
        ProxyProbe.schedulePool.execute(bestLocationPing);
    }
}
