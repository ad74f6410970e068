package app.pendinglink;

import java.util.List;

/** Receives the subscriptions of this device once they are loaded. */
public interface SubscriptionListener {
    void onSubscriptionsLoaded(List subscriptions);
}
