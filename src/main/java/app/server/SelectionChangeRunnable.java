/*
 * Reports the fixed "selection context changed" message to a ResultCallback through onFailure2
 * when run; a null target makes the run a no-op.
 */
package app.server;

import app.teltetor.ResultCallback;

/**
 * 运行时以 "selection context changed" 通知回调；各 kind 的行为相同。
 */
public final class SelectionChangeRunnable implements Runnable {
    public final int kind;
    public final ResultCallback target;

    public SelectionChangeRunnable(ResultCallback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        ResultCallback cb = this.target;
        if (cb != null) cb.onFailure2("selection context changed");
    }
}
