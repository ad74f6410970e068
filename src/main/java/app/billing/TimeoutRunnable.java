/*
 * Runs one step of a CheckoutTask, chosen by kind. Kind 0 starts the product query, kind 1
 * cancels, and any other value finishes with an empty item list.
 */
package app.billing;

import com.fenrivel.haloswan.pay.PayManager;
import app.billing2.HomeOfferSpec;
import app.billing2.Identity;
import app.billing2.ItemList;

/** Start, cancel and fallback steps of a checkout task; starting arms a 45 second timeout. */
public final class TimeoutRunnable implements Runnable {
    public final int kind;
    public final CheckoutTask task;

    public TimeoutRunnable(final CheckoutTask task, final int kind) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public final void run() {
        // Cancelling sets the flag and then removes the pending timeout, so a start step that runs
        // afterwards does nothing.
        if (kind != 0) { if (kind == 1) { task.cancelled = true; task.host.mainHandler.removeCallbacks(task.timeoutTask);
        } else task.finish(ItemList.empty());
        } else { final CheckoutTask task = this.task; final PayManager host = task.host; final HomeOfferSpec product = task.product;
            // Starting requires a task that is not cancelled, a complete product and an unchanged
            // session identity. Otherwise the task finishes with an empty list.
            if (!task.cancelled) if (product.isComplete() && ((Identity) product.identity).equals(Identity.fromSession())) {
                // The 45 s timeout is posted before connecting, so it is armed even if the
                // connection never answers. If ensureConnected throws, the task finishes at once
                // with an empty list.
                host.mainHandler.postDelayed(task.timeoutTask, 45000L); try { host.ensureConnected(new ProductQueryStarter(task, product), false); } catch (final RuntimeException ex) {
                    task.finish(ItemList.empty());
                }
            } else task.finish(ItemList.empty());
        }
    }
}
