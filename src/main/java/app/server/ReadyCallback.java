package app.server;

import app.remote2.ChangeListener;
import app.remote2.RemoteConfigManager;

/**
 * Waits for the remote config during a retry: marks the config fresh when the listener
 * reports it ready, or when it was saved after the generation started, then continues
 * with {@link SessionController#loadOrSchedule}.
 */
public final class ReadyCallback implements ChangeListener {
    public final SessionController owner;
    public final int requestId;

    public ReadyCallback(SessionController owner, int requestId) {
        this.owner = owner;
        this.requestId = requestId;
    }

    @Override
    public void onChanged(boolean ready) {
        boolean ready2;
        SessionController owner = this.owner;
        int requestId = this.requestId;
        // Late callbacks from an older generation or after a disconnect are dropped.
        if (!owner.isCurrent(requestId)) return;

        if (!ready) {
            RemoteConfigManager.loadRemote();
            // Without a ready signal, the config counts only if it was saved after the generation
            // started.
            ready2 = RemoteConfigManager.Companion.getSavedAtMs() > owner.firstAttemptTime;
        } else {
            ready2 = true;
        }
        // Unlike retryLoad, this may set pingFresh back to false.
        owner.pingFresh = ready2;
        owner.loadOrSchedule(requestId);
    }
}
