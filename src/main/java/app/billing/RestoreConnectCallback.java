/*
 * Picks up a purchase restore once the billing connection attempt ends. It first checks that the
 * restore is still the current one, then either reports the failed connection or queries the owned
 * subscriptions. Every outcome goes to one PurchaseQueryListener. Play's reply reaches that
 * listener through Answer, which posts it to the manager's main handler.
 */
package app.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.fenrivel.haloswan.pay.PayManager;

import app.ui.handlers.RetryToken;

import java.util.Collections;
import java.util.List;

/**
 * Connection step of a restore: once billing is connected, queries the owned subscriptions and
 * hands them to PurchaseQueryListener on the main thread. A restore that was released or replaced
 * meanwhile (another attempt number) stops here.
 */
public final class RestoreConnectCallback implements ResultCallback {
    public final PayManager manager;
    public final int attempt;
    public final long accountId;
    public final Runnable timeout;
    public final RetryToken callback;
    public final long requestId;

    public RestoreConnectCallback(PayManager manager, int attempt, long accountId, Runnable timeout,
                                  RetryToken callback, long requestId) {
        this.manager = manager;
        this.attempt = attempt;
        this.accountId = accountId;
        this.timeout = timeout;
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    public final void onResult(BillingResult result) {
        final PayManager manager = this.manager;
        // The attempt number is copied when the callback is made, so a callback from an older
        // restore is dropped here: attempt 3 arriving after restoreAttempt became 4 returns. So
        // does any callback once restoring is false.
        if (attempt != manager.restoreAttempt || !manager.restoring) {
            return;
        }
        // One listener is built per callback, holding the attempt, account, timeout, token and
        // request id, so each path below is judged against the same restore.
        final PurchaseQueryListener listener = new PurchaseQueryListener(manager, attempt, accountId, timeout, callback, requestId);
        // A failed connection goes to the listener as it is, with an empty list.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            listener.onPurchasesResponse(result, Collections.EMPTY_LIST);
            return;
        }
        BillingClient client = manager.billingClient;
        // The client field is read once after connecting; if it is null, an ERROR result is built
        // so the listener still gets exactly one answer.
        if (client == null) {
            listener.onPurchasesResponse(ResponseMapper.buildResult(BillingClient.BillingResponseCode.ERROR,
                    "BillingClient is null before restore query"), Collections.EMPTY_LIST);
            return;
        }
        // A throw while starting the query becomes an ERROR result instead of escaping the billing
        // callback.
        try {
            client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                    new Answer(manager, listener));
        } catch (RuntimeException e) {
            listener.onPurchasesResponse(ResponseMapper.buildResult(BillingClient.BillingResponseCode.ERROR,
                    "queryPurchasesAsync failed to start"), Collections.EMPTY_LIST);
        }
    }

    /** Moves the Play answer to the main thread. */
    public static final class Answer implements PurchasesResponseListener {
        public final PayManager manager;
        public final PurchaseQueryListener listener;

        public Answer(PayManager manager, PurchaseQueryListener listener) {
            this.manager = manager;
            this.listener = listener;
        }

        @Override
        public void onQueryPurchasesResponse(final BillingResult result, final List list) {
            manager.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Play may hand over a null list; it is swapped for an empty one so the
                    // listener never gets null.
                    listener.onPurchasesResponse(result, list == null ? Collections.EMPTY_LIST : list);
                }
            });
        }
    }
}
