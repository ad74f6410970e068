/*
 * Delayed timeout for a purchases query. Kind 0 feeds a synthetic -3 result with an empty list
 * into onPurchasesQueried and then ends the query, but only if the manager's current query token
 * still equals the one captured when the task was scheduled. Any other kind does nothing.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;
import com.fenrivel.haloswan.pay.PayManager;

import java.util.Collections;
import java.util.List;

public final class TimeoutTask implements Runnable {
    public final int kind;
    public final Object target;
    public final long token;
    public final long queryTime;

    public TimeoutTask(Object target, long token, long queryTime, int kind) {
        this.kind = kind;
        this.target = target;
        this.token = token;
        this.queryTime = queryTime;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                PayManager mgr = (PayManager) target;
                // only the query that is still current times out
                if (token == mgr.queryToken) {
                    BillingResult timeout = ResponseMapper.buildResult(-3, "purchases query timed out");
                    List empty = Collections.emptyList();
                    mgr.onPurchasesQueried(queryTime, token, timeout, empty);
                    mgr.onQueryFinished();
                }
                return;
            }
        }
    }
}
