package app.refresh;

import app.ui.handlers.SubscriptionViewModel2;

/**
 * A refresh posted for its owner; kind picks the owner. Kind 8: a subscription page reconnects
 * billing and reloads its plans (SubscriptionViewModel2.refreshProducts, which does nothing while a
 * flow runs).
 */
public final class RefreshTask implements Runnable {
    public final Object target;
    public final int kind;

    public RefreshTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 8:
                ((SubscriptionViewModel2) target).refreshProducts();
                return;
            default:
                throw new IllegalStateException("RefreshTask kind " + kind);
        }
    }
}
