/*
 * Posted task that applies the result of a subscription view model request: type 0 handles a
 * device list and any other type a subscription list. Each run first asks isCurrent with the two
 * stored ids and ignores a stale result entirely. Once the result is current, onRequestFinished
 * runs in a finally block, so it is called exactly once even if applying the result throws.
 */
package app.ui.handlers;

import java.util.Collection;
import java.util.List;

import app.auth.SubscriptionInfo2;
import app.pendinglink.SubscriptionCache;
import app.vpn.server.ServerFilter;
import app.teltetor.VpnManager;

public final class ViewModelTask implements Runnable {
    public final int type;
    public final SubscriptionViewModel viewModel;
    public final long start;
    public final long end;
    public final List list;

    public ViewModelTask(SubscriptionViewModel viewModel, long start, long end, List list, int type) {
        this.type = type;
        this.viewModel = viewModel;
        this.start = start;
        this.end = end;
        this.list = list;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                SubscriptionViewModel authentication = this.viewModel;
                if (authentication.isCurrent(this.start, this.end)) {
                    try {
                        if (authentication.session.isLoggedIn()) {
                            // Logged out, nothing is applied; a null list means the request failed
                            // and only sets the network-error flag, while a non-null list is not
                            // read itself, because the devices come from SubscriptionCache
                            // instead.
                            if (this.list == null) {
                                authentication.hasNetworkError = true;
                            } else {
                                authentication.applyDevices(SubscriptionCache.getInstance().getSubscriptions());
                            }
                        }
                    } finally {
                        authentication.onRequestFinished();
                    }
                }
                break;
            }
            default: {
                SubscriptionViewModel model = this.viewModel;
                if (model.isCurrent(this.start, this.end)) {
                    try {
                        if (model.session.isLoggedIn()) {
                            Collection collection = this.list;
                            if (collection == null) {
                                model.hasNetworkError = true;
                            } else {
                                // Picks the first subscription accepted by ServerFilter(8), or
                                // null when none passes.
                                SubscriptionInfo2 subscription = (SubscriptionInfo2) collection.stream().filter(new ServerFilter(8)).findFirst().orElse(null);
                                // primaryDevice is replaced only when VpnManager.checkAndUpdate
                                // accepts the subscription with the end id and the entitlement
                                // version.
                                if (VpnManager.getInstance().checkAndUpdate(subscription, end, model.entitlementVersion)) {
                                    model.primaryDevice = subscription;
                                }
                            }
                        }
                    } finally {
                        model.onRequestFinished();
                    }
                }
                break;
            }
        }
    }
}
