package app.tasks;

import app.identity.PurchasesCallbackAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Kind 13 hands a value to the callback. Kind 14 is the app instance id timeout: unless the
 * request already answered, the callback gets null.
 */
public final class ConsumerTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public ConsumerTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 13:
                ((PurchasesCallbackAdapter) this.first).consumer.accept(this.second);
                return;
            default:
                if (((AtomicBoolean) this.first).compareAndSet(false, true)) {
                    ((PurchasesCallbackAdapter) this.second).consumer.accept(null);
                }
                return;
        }
    }
}
