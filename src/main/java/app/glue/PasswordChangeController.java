package app.glue;

import android.text.TextUtils;

/**
 * Kind 3, the only kind the app builds, is VpnAccessGrantManager's entitlement cache: it vouches
 * for the VIP list of one grant under one scope. grant and scope are those of the list last
 * loaded, epoch the auth generation it was loaded under, lastSyncMs the elapsedRealtime of that
 * load (-1 for none). Callers lock the instance.
 */
public final class PasswordChangeController {
    public final int kind;
    public String grant;
    public String scope;
    public long epoch;
    public long lastSyncMs;

    public PasswordChangeController(int kind) {
        this.kind = kind;
    }

    /** True when the last load was for this grant and scope, and not later than now. */
    public synchronized boolean isValid(long now, String grant, String scope) {
        return lastSyncMs >= 0L && lastSyncMs <= now
                && !TextUtils.isEmpty(grant) && grant.equals(this.grant)
                && scope != null && scope.equals(this.scope);
    }

    /** Forgets the load: nothing is vouched for until the next one. */
    public synchronized void clear() {
        grant = "";
        scope = "";
        lastSyncMs = -1L;
    }
}
