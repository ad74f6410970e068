package app.server;

import app.remote2.RemoteConfigManager;
import app.teltetor.TimeUtils;

/**
 * First freshness check of a {@link SessionController} generation: decides whether the
 * remote config and the time sync are recent enough and, if either is not, schedules the
 * first retry relative to the generation's start time.
 */
public final class ResumeCheck {
    public final SessionController owner;
    public final int requestId;
    public final boolean checkSix;

    public ResumeCheck(SessionController owner, int requestId, boolean checkSix) {
        this.owner = owner;
        this.requestId = requestId;
        this.checkSix = checkSix;
    }

    public void run() {
        final SessionController owner = this.owner;
        final int requestId = this.requestId;
        final boolean checkSix = this.checkSix;
        // Does nothing for an older generation, a changed connected server, or when there is no
        // VPN network.
        if (!owner.isCurrent(requestId)) return;
        long otherScopeCallbackTime = System.currentTimeMillis();
        RemoteConfigManager.loadRemote();
        final long lastPingTimeWrapper = RemoteConfigManager.Companion.getSavedAtMs();
        boolean needsSync = false;
        // the config counts as fresh only when saved within the last day
        owner.pingFresh = !(checkSix || lastPingTimeWrapper <= 0L
                || otherScopeCallbackTime - lastPingTimeWrapper > SessionController.PING_STALE_MS);
        boolean timeCallback = TimeUtils.isSyncEnabled();
        final long currentActiveScope = TimeUtils.getLastSyncTime();
        // checkSix always forces a sync. Otherwise a sync is needed only when sync is enabled and
        // the last sync is missing or older than a day (86,400,000 ms).
        if (checkSix || timeCallback && (currentActiveScope <= 0L
                || otherScopeCallbackTime - currentActiveScope > SessionController.PING_STALE_MS)) {
            needsSync = true;
        }
        // ready is false exactly when a sync is needed.
        owner.ready = !needsSync;
        if (!owner.pingFresh || needsSync) {
            // first retry fires RETRY_STAGGER_MS after the generation started, never in the past
            final long freshHost = SessionController.RETRY_STAGGER_MS - (otherScopeCallbackTime - owner.firstAttemptTime);
            owner.handler.postDelayed(new DelayedRetry(owner, requestId, 0), Math.max(0L, freshHost));
        }
    }
}
