package app.restore;

import com.fenrivel.haloswan.pay.RestorePurchaseAnalytics;

import java.util.EnumSet;

import app.tasks.TaskQueue;

/**
 * The analytics of one restore session of a subscription page: the stages it reached and one
 * result, which ends the session (later results are dropped until a new sessionId is set).
 */
public final class AdCallback2 {
    public final TaskQueue sink;
    public String sessionId;
    public final EnumSet<RestorePurchaseAnalytics.Stage> stages = EnumSet.noneOf(RestorePurchaseAnalytics.Stage.class);

    public AdCallback2(TaskQueue sink) {
        this.sink = sink;
    }

    /** Records a stage once per session. */
    public final void setStage(RestorePurchaseAnalytics.Stage stage) {
        if (sessionId != null && stages.add(stage)) {
            TaskQueue.logEvent(sessionId, "stage", stage.name());
        }
    }

    /** Records the session's result and ends the session; does nothing when no session runs. */
    public final void recordResult(RestorePurchaseAnalytics.Result result) {
        String session = sessionId;
        if (session == null) {
            return;
        }
        sessionId = null;
        // A logging failure must not break the purchase flow.
        try {
            TaskQueue.logEvent(session, "result", result.name() + " " + stages);
        } catch (RuntimeException ignored) {
        }
    }
}
