/*
 * Rx consumer: for kind 0 it raises the shared TimeUtils.lastSync to the received Long, then runs
 * the ResumeCheck. Other kinds skip the update.
 */
package app.callbacks;

import app.server.ResumeCheck;
import app.teltetor.TimeUtils;

/**
 * Stores a newer sync time in TimeUtils, then notifies the callback; errors only notify.
 */
public final class TimestampUpdater implements io.reactivex.functions.Consumer {
    public final int kind;
    public final ResumeCheck callback;

    public TimestampUpdater(ResumeCheck callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void accept(Object value) {
        switch (kind) {
            case 0:
                ResumeCheck callback = this.callback;
                long timestamp = (Long) value;
                // The compare and the store happen under the TimeUtils class lock, so this path
                // never moves the time backward; for example, a stored 900 with an incoming 800
                // keeps 900.
                synchronized (TimeUtils.class) {
                    if (timestamp > TimeUtils.getLastSyncTime()) {
                        TimeUtils.lastSync = timestamp;
                    }
                }
                callback.run();
                break;
            default:
                ((Throwable) value).toString();
                TimeUtils.getLastSyncTime();
                this.callback.run();
                break;
        }
    }
}
