/*
 * Immutable record of one finished preflight: request id, tier, the account generation and sign-in
 * state it was made for, the decision, the subscription and purchase token found, and a timestamp.
 * PreflightEvaluator.finish fills the timestamp from elapsed realtime, and SubscriptionViewModel2
 * keeps the result as preflightCheck.
 */
package app.billing;

import app.auth.SubscriptionInfo2;

import com.fenrivel.haloswan.pay.PurchasePreflightPolicy;
import com.fenrivel.haloswan.pay.TierResolver;

public final class PreflightResult {
    public final long requestId;
    public final TierResolver.Tier tier;
    public final long userId;
    public final boolean signedIn;
    public final PurchasePreflightPolicy.Decision decision;

    public final SubscriptionInfo2 subscription;

    public final String purchaseToken;

    public final long timestamp;

    public PreflightResult(long requestId,
                           TierResolver.Tier tier,
                           long userId,
                           boolean signedIn,
                           PurchasePreflightPolicy.Decision decision,
                           SubscriptionInfo2 subscription,
                           String purchaseToken,
                           long timestamp) {
        this.requestId = requestId;
        this.tier = tier;
        this.userId = userId;
        this.signedIn = signedIn;
        this.decision = decision;
        this.subscription = subscription;
        this.purchaseToken = purchaseToken;
        this.timestamp = timestamp;
    }
}
