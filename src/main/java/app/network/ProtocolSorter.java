/*
 * Reorders servers, and the protocol queues inside them, so that protocols whose key is present in
 * protocolMap are tried last. keyResolver.buildUrl turns each server and protocol pair into a key,
 * which is looked up in the unmodifiable protocolMap. allProtocolsListed uses that lookup to push
 * whole servers back in sortServers. filterProtocols applies it to reorder a single server's
 * queue.
 */
package app.network;

import app.callbacks.UrlBuilder;
import com.fenrivel.haloswan.ui.model.HaloServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ProtocolSorter {
    public final Map protocolMap;
    public final UrlBuilder keyResolver;

    public ProtocolSorter(List items, String protocol, long expireTime, UrlBuilder keyBuilder) {
        this.protocolMap = Collections.unmodifiableMap(com.bumptech.glide.c_2.A(expireTime, protocol, items));
        this.keyResolver = keyBuilder;
    }

    // Within each priority tier, servers whose protocols are all listed are moved behind the others.
    public final ArrayList sortServers(ArrayList servers) {
        // The input list is copied and only the slots of matched servers are overwritten, so null
        // entries and the list's length stay as they were.
        ArrayList output = new ArrayList(servers);
        for (int priority = 0; priority < 4; priority++) {
            ArrayList positions = new ArrayList();
            ArrayList available = new ArrayList();
            ArrayList blocked = new ArrayList();
            for (int index = 0; index < servers.size(); index++) {
                HaloServer server = (HaloServer) servers.get(index);
                // The tier is 2 for a VIP server plus 1 unless pingResult2 is 2. Tier 0 is
                // therefore a non-VIP server with pingResult2 == 2, and tier 3 is a VIP server
                // with any other ping result. Each server stays within its own tier's original
                // slots.
                if (server != null && ((server.isVipServer() ? 2 : 0)
                        + (server.pingResult2 == 2 ? 0 : 1)) == priority) {
                    positions.add(index);
                    (allProtocolsListed(server) ? blocked : available).add(server);
                }
            }
            // Servers whose protocols are all listed are appended after the rest while keeping
            // their relative order. The merged list then refills the tier's positions in ascending
            // order.
            available.addAll(blocked);
            for (int index = 0; index < positions.size(); index++) {
                output.set((Integer) positions.get(index), (HaloServer) available.get(index));
            }
        }
        return output;
    }

    /**
     * A stable split: unlisted protocols keep their order ahead of listed ones, and the index is
     * reset so the next attempt starts at the new head.
     */
    public final void filterProtocols(HaloServer server) {
        if (server == null || server.supportedProtocolQueue == null) return;
        ArrayList preferred = new ArrayList();
        for (String protocol : server.supportedProtocolQueue) {
            if (!protocolMap.containsKey(keyResolver.buildUrl(server, protocol))) {
                preferred.add(protocol);
            }
        }
        for (String protocol : server.supportedProtocolQueue) {
            if (protocolMap.containsKey(keyResolver.buildUrl(server, protocol))) {
                preferred.add(protocol);
            }
        }
        server.supportedProtocolQueue = preferred;
        server.currentProtocolIndex = 0;
    }

    public final boolean allProtocolsListed(HaloServer server) {
        // An empty or missing queue counts as not listed, so such servers are never demoted by
        // sortServers.
        if (server.supportedProtocolQueue == null || server.supportedProtocolQueue.isEmpty()) {
            return false;
        }
        for (String protocol : server.supportedProtocolQueue) {
            if (!protocolMap.containsKey(keyResolver.buildUrl(server, protocol))) {
                return false;
            }
        }
        return true;
    }
}
