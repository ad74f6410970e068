package app.teltetor;

import com.fenrivel.haloswan.ui.MainActivity;

/**
 * The connect the main screen started (MainActivity.connectTracker). reset: the connect cannot go
 * on (the screen can no longer ask for the VPN permission), so the pending flag is cleared and the
 * screen shows off.
 */
public final class ConnectStateTracker {
    public final MainActivity activity;

    public ConnectStateTracker(MainActivity activity) {
        this.activity = activity;
    }

    public void reset() {
        VpnManager.getInstance().connState.connectPending = false;
        activity.setState(4);
    }
}
