package app.vpn;

import android.app.Notification;
import android.net.VpnService;

import com.fenrivel.haloswan.ui.model.HaloServer;

import org.strongswan.android.logic.VpnStateService;

/**
 * The VPN service of the Xray backend as CoreLifecycle holds it: its foreground notification and
 * the connection the notification belongs to.
 */
public abstract class VpnServiceBase extends VpnService {
    public volatile boolean foregroundStarted;
    /** Bumped whenever the notification is replaced; a late update for an older one is dropped. */
    public volatile int notificationGeneration;
    public volatile long currentConnectionId = -1L;

    /** Puts the service in the foreground with the notification under id. */
    public void startForegroundNotice(int id, Notification notification) {
        startForeground(id, notification);
        notificationGeneration++;
        foregroundStarted = true;
        VpnStateService.foregroundActive.set(true);
    }

    /** Takes the service out of the foreground and removes its notification. */
    public void stopForegroundNotice() {
        if (foregroundStarted) {
            foregroundStarted = false;
            notificationGeneration++;
            stopForeground(true);
        }
        VpnStateService.foregroundActive.set(false);
    }

    /** The user or the system stops the connection of this service. */
    public abstract void handleConnection(long connectionId, HaloServer server);
}
