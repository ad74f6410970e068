package app.remote2;

import android.content.Context;

import app.ui.handlers.DispatchRunnable;

/** ChangeListener handed to RemoteConfigManager by NetworkHostResolver.refreshServerHost:
 *  dispatches work for the given context + host on the resolver executor. */
public final class ServerRefreshTrigger implements ChangeListener {
    public final Context context;
    public final String host;

    public ServerRefreshTrigger(Context context, String host) {
        this.context = context;
        this.host = host;
    }

    /**
     * The availability flag is ignored; every notification queues a dispatch for this context and
     * host on the single resolver thread.
     */
    @Override public final void onChanged(boolean available) {
        NetworkHostResolver.executor.execute(new DispatchRunnable(3, context, host));
    }
}
