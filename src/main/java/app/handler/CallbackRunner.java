/*
 * Runs one of two cleanup actions chosen by kind, with payload and target typed for that action.
 * Kind 0 removes a Callback from a HandlerHolder's handler. Any other kind detaches a
 * ReceiptRecord from the WatcherRegistry entry keyed by a package name and stops that watcher once
 * no listeners remain.
 */
package app.handler;

import java.util.LinkedHashMap;

import coroutines.Callback;
import coroutines.CleanupTask;

import observers.WatcherRegistry;

import records.ReceiptRecord;

public final class CallbackRunner implements CleanupTask {
    public final int kind;
    public final java.lang.Object payload;
    public final java.lang.Object target;

    public CallbackRunner(
            int kind,
            java.lang.Object payload,
            java.lang.Object target
    ) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }

    @java.lang.Override
    public final void run() {
        switch (kind) {
           case 0: {
                HandlerHolder h = (HandlerHolder) payload;
                Callback r = (Callback) target;
                h.handler.removeCallbacks(r);
                return;
            }

            default: {
                String packageName = (String) payload;
                ReceiptRecord receiptRecord = (ReceiptRecord) target;
                // Holding WatcherRegistry.lock keeps the lookup, listener removal, map removal and
                // stop together, so no other holder of the lock sees an empty watcher still
                // registered.
                synchronized (WatcherRegistry.lock) {
                    LinkedHashMap flags = WatcherRegistry.watchers;
                    WatcherRegistry existingFlag = (WatcherRegistry) flags.get(packageName);
                    if (existingFlag == null) {
                        return;
                    }
                    existingFlag.listeners.remove(receiptRecord);
                    // Stop the watcher once its last listener is gone.
                    if (existingFlag.listeners.isEmpty()) {
                        flags.remove(packageName);
                        existingFlag.stopWatching();
                    }
                    return;
                }
            }
        }
    }
}
