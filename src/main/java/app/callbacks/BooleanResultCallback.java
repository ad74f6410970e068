/*
 * Rx consumer whose kind selects the path: kind 0 passes the value to the cache-write callback as
 * a Boolean. Any other kind reports false.
 */
package app.callbacks;

import app.teltetor.CacheWriteCallback;

/**
 * Forwards a Boolean result to the callback; an error reports false.
 */
public final class BooleanResultCallback implements io.reactivex.functions.Consumer {
    public final int kind;
    public final CacheWriteCallback callback;

    public BooleanResultCallback(CacheWriteCallback callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void accept(Object value) {
        // Every kind except 0 is treated as an error, not only kind 1, so in that case the value
        // must be a Throwable or the cast fails.
        switch (kind) {
            case 0:
                if (callback != null) callback.onWritten((Boolean) value);
                break;
            default:
                ((Throwable) value).toString();
                if (callback != null) callback.onWritten(false);
                break;
        }
    }
}
