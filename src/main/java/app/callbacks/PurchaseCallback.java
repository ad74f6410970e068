package app.callbacks;

/**
 * A dialog's dismiss (kind 0) or negative-button (kind 1) action: runs the action it wraps, if
 * any.
 */
public final class PurchaseCallback implements Runnable {
    public final int kind;
    public final Runnable action;

    public PurchaseCallback(int kind, Runnable action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public void run() {
        if (action != null) {
            action.run();
        }
    }
}
