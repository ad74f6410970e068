package transport;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;

import app.billing.HomeOfferLauncher;
import app.billing.ProductLaunchTask;

/**
 * One class serves several callbacks. The types held in target and payload depend on which
 * interface method is invoked and on mode. (The player and upload roles stand in
 * leftout/transport/CallbackTask.java.)
 */
public final class CallbackTask implements ProductDetailsResponseListener {

    public final int mode;

    public final int index;

    public final Object target;

    public final Object payload;

    /**
     * Both constructors store the same four values; only the parameter order differs.
     */
    public CallbackTask(int n, Object obj, Object arg, int mode) {
        this.mode = mode;
        index = n;
        target = obj;
        payload = arg;
    }

    public CallbackTask(Object target, Object payload, int n, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
        index = n;
    }

    @Override
    public void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult res) {
        HomeOfferLauncher launcher = (HomeOfferLauncher) target;
        BillingClient client = (BillingClient) payload;
        // Posting to the main handler runs the launch on that handler's thread rather than on the
        // thread that delivered the response.
        launcher.billing.mainHandler.post(new ProductLaunchTask(launcher, client, index, result, res));
    }
}
