package app.foreground;

import android.app.Application;

import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.pay.PayManager;

import org.greenrobot.eventbus.Subscribe;

import pay.model.AccountStateChanged;

/**
 * Watches whether the app's process is in the foreground (LifecycleTask kind 1 sets the state).
 * Coming to the foreground, and an account change while there, query the owned purchases again.
 */
public final class ForegroundWatcher {
    public static final ForegroundWatcher INSTANCE = new ForegroundWatcher();

    public static final class State {
        public boolean foreground;
    }

    public final State state = new State();
    public boolean registered;

    public void refresh() {
        if (!state.foreground) return;
        PayManager.getInstance((Application) SwanApplication.appContext).refreshPurchases(false, null);
    }

    @Subscribe
    public void onAccountStateChanged(AccountStateChanged event) {
        refresh();
    }
}
