package app.server;

/**
 * Delayed retry posted on the main handler; runs {@link SessionController#retryLoad} for the
 * captured request id.
 */
public final class DelayedRetry implements Runnable {
    public final int kind;
    public final SessionController owner;
    public final int requestId;

    public DelayedRetry(SessionController owner, int requestId, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        // Both kinds run retryLoad the same way. Kind 0 comes from ResumeCheck, kind 1 from
        // scheduleRetry.
        switch (kind) {
            case 0:
                owner.retryLoad(requestId);
                break;
            default:
                owner.retryLoad(requestId);
                break;
        }
    }
}
