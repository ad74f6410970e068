/*
 * Receives a list of parsed SubscriptionInfo2 entries.
 */
package app.auth;

import java.util.ArrayList;

public interface SubscriptionsListener {
    void onSubscriptions(ArrayList<SubscriptionInfo2> subscriptions);
}
