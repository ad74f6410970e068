package com.fenrivel.haloswan.pay.access;

import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.auth.AuthManager;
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
        manager.publishState(knownStateKey);
    }
}
