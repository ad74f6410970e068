/*
 * Runs one VpnAccessGrantManager operation chosen by an action code, so a single Runnable type can
 * be posted to a Handler for each step of the grant lifecycle. Most codes delegate to one manager
 * method. Codes 6, 9 and 10 and the default read or change manager state directly.
 */
package app.vpn.server;

import com.tencent.mmkv.MMKV;

import app.retry.RetryState;
import app.teltetor.CountryRules;
import com.fenrivel.haloswan.pay.access.VpnAccessGrantManager;

public final class AccessTask
implements Runnable {
    public final int action;
    public final VpnAccessGrantManager access;

    public AccessTask(VpnAccessGrantManager manager, int n) {
        this.action = n;
        this.access = manager;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 3: {
                this.access.reloadVipServers();
                return;
            }
            case 5: {
                this.access.recheckInventory();
                return;
            }
            case 6: {
                VpnAccessGrantManager manager = this.access;
                // With a valid grant nothing happens. Otherwise both stored grant keys and the VIP
                // server cache are dropped, grantInvalidated is set, postStateUpdate runs, and a
                // new grant is requested with false.
                if (manager.hasValidGrant()) return;
                MMKV.defaultMMKV().removeValuesForKeys(new String[]{"hp_vpn_access_grant_v1", "hp_vpn_access_grant_exp_v1"});
                VpnAccessGrantManager.clearVipServerCache();
                manager.grantInvalidated = true;
                manager.postStateUpdate();
                manager.requestGrant(false);
                return;
            }
            case 9: {
                VpnAccessGrantManager manager = this.access;
                RetryState retryState = manager.requestGuard;
                boolean inFlight = manager.requestInFlight.get();
                // A new request starts only when the guard is marked busy and no request is in
                // flight. Clearing busy first means a second run of this task does nothing until
                // the flag is set again.
                if (retryState.busy && !inFlight) {
                    retryState.busy = false;
                    manager.requestGrant(true);
                }
                return;
            }
            // With a valid grant, marks it invalid if its cache is gone. While CountryRules allows
            // reloads (canReloadSixtersData, the app is in the foreground), reapplies the stored
            // grant's VIP list and schedules grantRetryRunnable 60 000 ms later.
            case 10: {
                VpnAccessGrantManager manager = this.access;
                if (manager.hasValidGrant()) {
                    if (!manager.hasValidGrantCache()) {
                        manager.grantInvalidated = true;
                        manager.postStateUpdate();
                    }
                    if (CountryRules.getInstance().canReloadSixtersData.get()) {
                        manager.loadVipServers(MMKV.defaultMMKV().decodeString("hp_vpn_access_grant_v1", ""));
                        manager.mainHandler.postDelayed(manager.grantRetryRunnable, 60000L);
                    }
                }
                return;
            }
            // Java matches case labels regardless of their order, so default runs only for codes
            // other than 0 through 10. It marks the grant invalid when its cache is missing.
            default: {
                VpnAccessGrantManager manager = this.access;
                if (!manager.hasValidGrantCache()) {
                    manager.grantInvalidated = true;
                    manager.postStateUpdate();
                }
                return;
            }
            case 2: {
                this.access.onAccountChanged();
                return;
            }
            case 0: {
                this.access.resolveVipLocationRecovery();
                return;
            }
            case 4: {
                this.access.forceGrantRefresh();
                return;
            }
            case 7: {
                this.access.scheduleGrantRecheck();
                return;
            }
            case 8: {
                this.access.requestGrant(true);
                return;
            }
            case 1: {
                this.access.attach();
                return;
            }
        }
    }
}
