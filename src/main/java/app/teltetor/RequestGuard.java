package app.teltetor;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Whether a guarded request is running (VpnManager.guardActive is the same flag).
 */
public final class RequestGuard {
    public final AtomicBoolean active = new AtomicBoolean(false);
}
