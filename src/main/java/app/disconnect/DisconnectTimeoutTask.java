package app.disconnect;

import com.fenrivel.haloswan.ui.MainActivity;
import com.fenrivel.haloswan.ui.model.HaloServer;

import app.task.RefreshTask;

/**
 * Kind 0: the 30 s limit of the disconnect ad. If neither the ad's close nor an earlier path has
 * handled the disconnect, it is marked handled here and runs.
 */
public final class DisconnectTimeoutTask implements Runnable {
    /** Shared with the DisconnectAdCallback of the same disconnect: whichever runs first sets it. */
    public final boolean[] handled;
    public final MainActivity mainActivity;
    /** MainActivity.getCurrentTime() when the disconnect was asked for. */
    public final long startTime;
    public final HaloServer server;
    public final int kind;

    public DisconnectTimeoutTask(boolean[] handled, MainActivity mainActivity, long startTime, HaloServer server, int kind) {
        this.handled = handled;
        this.mainActivity = mainActivity;
        this.startTime = startTime;
        this.server = server;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (handled[0]) {
            return;
        }
        handled[0] = true;
        RefreshTask.disconnect(mainActivity, server);
    }
}
