package app.tasks;

import android.os.Bundle;

import app.callbacks.VpnAnalytics;

/**
 * Roles picked by kind. Kind 6 is the sink of the restore-purchase analytics (AdCallback2): each
 * step of a restore session goes out as one "vpn_restore_purchase_step" event.
 */
public final class TaskQueue {
    public final int kind;

    public TaskQueue(int kind) {
        this.kind = kind;
    }

    /** Logs one step of the restore session sessionId: its event (start, stage, result) and detail. */
    public static void logEvent(String sessionId, String event, String detail) {
        Bundle bundle = new Bundle();
        bundle.putString("session_id", sessionId);
        bundle.putString("step", event);
        bundle.putString("detail", detail);
        VpnAnalytics.logEventRaw(bundle, "vpn_restore_purchase_step");
    }
}
