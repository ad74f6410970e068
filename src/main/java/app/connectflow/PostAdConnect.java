package app.connectflow;

import com.fenrivel.haloswan.ui.MainActivity;
import com.fenrivel.haloswan.ui.model.HaloServer;

import app.ads.AdCallback2;
import app.ads2.AdBaseView;
import app.util.AppUtils;

/**
 * Kind 0: hears how the connect ad ("homeToConnect") ends. Closed (onEvent) or failed to show
 * (onStop), the connect of the attempt sessionId goes on.
 */
public final class PostAdConnect extends AppUtils {
    public final int kind;
    public final long sessionId;
    public final AdCallback2 coordinator;
    public final MainActivity mainActivity;
    public final HaloServer server;

    public PostAdConnect(int kind, long sessionId, AdCallback2 coordinator, MainActivity mainActivity, HaloServer server) {
        this.kind = kind;
        this.sessionId = sessionId;
        this.coordinator = coordinator;
        this.mainActivity = mainActivity;
        this.server = server;
    }

    @Override
    public void onEvent(AdBaseView ad) {
        coordinator.completeConnect(mainActivity, server, sessionId, true);
    }

    @Override
    public void onStop() {
        coordinator.completeConnect(mainActivity, server, sessionId, false);
    }
}
