/*
 * Runnable queued for CharonVpnService that moves the service into or out of the foreground for
 * one connection. It first compares its connection id with the generation in the service's
 * ConnectionSlot and does nothing once the service is shutting down or a newer connect request
 * exists. Starting records the foreground flag, logs an analytics event and shows the service
 * notification. Stopping clears both the service flag and the shared foregroundActive flag.
 */
package org.strongswan.android.logic;

import android.os.Build;
import android.os.Bundle;

import app.callbacks.VpnAnalytics;
import compat.ForegroundStarter;

// Action 0 moves the service into the foreground, any other value takes it out again.
public final class ForegroundUpdater implements Runnable {
    public final int action;
    public final CharonVpnService service;
    public final long connectionId;

    public ForegroundUpdater(CharonVpnService service, long connectionId, int action) {
        this.action = action;
        this.service = service;
        this.connectionId = connectionId;
    }

    @Override
    public final void run() {
        CharonVpnService service = this.service;
        // An updater queued before a newer connect call carries an older generation, so it becomes
        // a no-op rather than changing the foreground state of the newer connection.
        if (CharonVpnService.isShuttingDown(service)
                || !CharonVpnService.getConnectionSlot(service).isCurrent(connectionId)) {
            return;
        }

        if (action == 0) {
            CharonVpnService.setForegroundStarted(service, true);
            VpnAnalytics.logEventWithDomain(new Bundle(), "notify_strongswan_service");
            // From API 34 the start goes through ForegroundStarter; older releases call
            // startForeground directly with notification id 1999. Both paths pass the same service
            // notification.
            if (Build.VERSION.SDK_INT >= 34) {
                ForegroundStarter.start(service, CharonVpnService.getNotification(service));
            } else {
                service.startForeground(
                        1999,
                        CharonVpnService.getNotification(service));
            }
        } else {
            CharonVpnService.setForegroundStarted(service, false);
            // Passing true also removes the notification. Clearing foregroundActive afterwards
            // lets ConnectionWatchdog's teardown check see that the foreground service has
            // stopped.
            service.stopForeground(true);
            VpnStateService.foregroundActive.set(false);
        }
    }
}
