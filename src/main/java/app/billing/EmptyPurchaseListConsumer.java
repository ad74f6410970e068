/*
 * SubscriptionListener whose callback ignores the list it receives.
 */
package app.billing;

import app.pendinglink.SubscriptionListener;

import java.util.List;

public final class EmptyPurchaseListConsumer implements SubscriptionListener {
    @Override
    public final void onSubscriptionsLoaded(List subs) {}
}
