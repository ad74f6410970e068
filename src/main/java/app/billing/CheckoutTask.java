/*
 * Ties one product-details request to its callback. finish delivers the list only the first time:
 * it sets cancelled, removes the pending timeout task from the main handler, then calls the
 * callback. cancel does not finish directly; it posts a TimeoutRunnable built with 1 to the main
 * handler.
 */
package app.billing;

import app.billing2.HomeOfferSpec;
import app.billing2.ItemList;

import com.fenrivel.haloswan.pay.PayManager;

public final class CheckoutTask implements Cancellable
{
    public final PayManager host;
    public final ResultCallback2 callback;
    public final HomeOfferSpec product;
    public final TimeoutRunnable timeoutTask;
    public boolean cancelled;

    public CheckoutTask(final PayManager host, final ResultCallback2 callback, final HomeOfferSpec product) {
        super();
        this.host = host;
        this.callback = callback;
        this.product = product;
        this.timeoutTask = new TimeoutRunnable(this, 2);
    }

    public final void finish(final ItemList list) {
        if (this.cancelled) {
            return;
        }
        this.cancelled = true;
        this.host.mainHandler.removeCallbacks(this.timeoutTask);
        this.callback.deliver(list);
    }

    @Override
    public final void cancel() {
        this.host.mainHandler.post(new TimeoutRunnable(this, 1));
    }
}
