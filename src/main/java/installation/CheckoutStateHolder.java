package installation;

import android.app.Activity;

import java.util.LinkedHashSet;

import com.fenrivel.haloswan.ui.model.HaloServer;

import app.dispatch3.SwitchRunnable;

/**
 * State of one job, chosen by kind. Kind 26 is the best-location ping of a server list (payload
 * the servers, target the ResultCallback that gets them back); kind 27 a ping of the location
 * screen (target the screen, payload the update of its pings, an HttpRequestBuilder); kind 3 the
 * persisted checkout analytics state (CheckoutStore): the pending attempt and the completion keys.
 */
public final class CheckoutStateHolder {
    public final int kind;
    public final Object payload;
    public final Object target;
    /** Kind 3: the pending checkout.CacheEntry, or null. */
    public Object pending;
    /** Kind 3: the completion keys, a LinkedHashSet of SHA-256 hex strings. */
    public Object completedKeys;

    public CheckoutStateHolder(int kind) {
        this.kind = kind;
        this.payload = null;
        this.target = null;
        this.completedKeys = new LinkedHashSet<String>();
    }

    public CheckoutStateHolder(int kind, Object payload, Object target) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }

    public CheckoutStateHolder(int kind, Object target, Object payload, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * One server's ping has finished. For kind 27 its result is published on the screen's thread
     * (SwitchRunnable 20); kind 26 takes the results only once all are in.
     */
    public void reportServer(HaloServer server) {
        switch (kind) {
            case 27:
                ((Activity) target).runOnUiThread(new SwitchRunnable(this, payload, server, 20));
                return;
        }
    }
}
