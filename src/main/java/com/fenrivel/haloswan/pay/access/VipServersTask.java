package com.fenrivel.haloswan.pay.access;

import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.auth.AuthManager;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.ui.model.HaloServerTitle;
import app.teltetor.VpnManager;
import app.vpn.server.ServerJsonSerializer;
import app.vpn.server.ServerLists;

/**
 * Puts the decrypted VIP servers of a grant (VpnAccessGrantManager.cacheVipServers) into the
 * server list on the main thread, next to its free servers. Dropped when the auth epoch, scope or
 * grant changed since, or the entitlement cache no longer vouches for the grant.
 */
public final class VipServersTask implements Runnable {
    public final VpnAccessGrantManager manager;
    public final long epoch;
    public final String scope;
    public final String grant;
    public final List servers;

    public VipServersTask(VpnAccessGrantManager manager, long epoch, String scope, String grant, List servers) {
        this.manager = manager;
        this.epoch = epoch;
        this.scope = scope;
        this.grant = grant;
        this.servers = servers;
    }

    @Override
    public void run() {
        if (epoch != AuthManager.getInstance().currentGeneration()
                || !scope.equals(manager.activeIdentity)
                || !grant.equals(MMKV.defaultMMKV().decodeString("hp_vpn_access_grant_v1", ""))
                || !manager.hasVipServerCache()) {
            return;
        }
        VpnManager vpnManager = VpnManager.getInstance();
        String knownStateKey = ServerJsonSerializer.serialize(vpnManager.serverList);
        // The free servers keep their order; the VIP servers of this grant replace earlier ones.
        LinkedHashMap map = new LinkedHashMap();
        ServerLists.indexServers(map, vpnManager.serverList, false);
        ServerLists.indexServers(map, servers, true);
        vpnManager.serverList = new ArrayList(map.values());
        // The location screen lists titles: each VIP city gets its title (keyed as the free ones,
        // city "-" type) with the servers whose protocols this app supports.
        vpnManager.titleMap.values().removeIf(title -> title != null && "vip".equalsIgnoreCase(title.serverType));
        for (Object item : servers) {
            HaloServer server = (HaloServer) item;
            ArrayList supported = app.callbacks.VpnUtils.filterUnsupportedProtocols(server, app.callbacks.VpnUtils.resolveProtocols(server));
            if (!"vip".equalsIgnoreCase(server.serverType) || supported.isEmpty()) continue;
            server.supportedProtocolQueue = supported;
            server.currentProtocolIndex = 0;
            vpnManager.titleMap.computeIfAbsent(server.serverCity + "-" + server.serverType, key -> HaloServerTitle.of(server))
                    .haloServers.add(server);
        }
        manager.publishState(knownStateKey);
    }
}
