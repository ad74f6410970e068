package app.disconnect;

import com.fenrivel.haloswan.ui.MainActivity;
import com.fenrivel.haloswan.ui.model.HaloServer;

import app.ads2.AdBaseView;
import app.task.RefreshTask;
import app.util.AppUtils;

/**
 * Hears how the disconnect ad ("homeToDisconnect") ends. Closed (onEvent) or failed to show
 * (onStop): the 30 s timeout is removed and, unless it already ran, the disconnect runs.
 */
public final class DisconnectAdCallback extends AppUtils {
    public final boolean[] handled;
    public final MainActivity mainActivity;
    public final long startTime;
    public final DisconnectTimeoutTask timeoutTask;
    public final HaloServer server;

    public DisconnectAdCallback(boolean[] handled, MainActivity mainActivity, long startTime, DisconnectTimeoutTask timeoutTask, HaloServer server) {
        this.handled = handled;
        this.mainActivity = mainActivity;
        this.startTime = startTime;
        this.timeoutTask = timeoutTask;
        this.server = server;
    }

    @Override
    public void onEvent(AdBaseView ad) {
        finish();
    }

    @Override
    public void onStop() {
        finish();
    }

    private void finish() {
        if (mainActivity.handler != null) {
            mainActivity.handler.removeCallbacks(timeoutTask);
        }
        if (handled[0]) {
            return;
        }
        handled[0] = true;
        RefreshTask.disconnect(mainActivity, server);
    }
}
