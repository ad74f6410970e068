package com.fenrivel.haloswan.pay.access;

import com.tencent.mmkv.MMKV;

import org.greenrobot.eventbus.EventBus;

import pay.model.AccountStateChanged;

/**
 * Announces a change of the VPN access state (VpnAccessGrantManager.postStateUpdate) on the main
 * thread. A task whose identity or grant is no longer current is dropped: the change that replaced
 * them posted its own task.
 */
public final class StateUpdateTask implements Runnable {
    public final VpnAccessGrantManager manager;
    public final String identity;
    public final String grant;
    /** The entitlement cache's epoch when the update was posted. */
    public final long epoch;

    public StateUpdateTask(VpnAccessGrantManager manager, String identity, String grant, long epoch) {
        this.manager = manager;
        this.identity = identity;
        this.grant = grant;
        this.epoch = epoch;
    }

    @Override
    public void run() {
        if (!identity.equals(VpnAccessGrantManager.currentIdentity())
                || !grant.equals(MMKV.defaultMMKV().decodeString("hp_vpn_access_grant_v1", ""))) {
            return;
        }
        EventBus.getDefault().post(new AccountStateChanged());
    }
}
