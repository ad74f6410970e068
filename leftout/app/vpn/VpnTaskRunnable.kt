// Lines moved out of src/main/java/app/vpn/VpnTaskRunnable.kt: kind 5 and the else branch (subscription
// query results for SubscriptionViewModel2), which no app code constructs and whose view model members
// (isCurrentGeneration, findActiveSubscription, onQueryFinished, retryQuery, accountStore) do not exist.
// Not compiled.

import app.ui.handlers.SubscriptionViewModel2
import org.json.JSONObject

            5 -> {
                val viewModel = target as SubscriptionViewModel2
                val purchases = payload as List<*>
                // Results for a superseded generation are dropped. When no active subscription is
                // found, the query retries with the same generation and connectionId.
                if (viewModel.isCurrentGeneration(connectionId)) {
                    val subscription = SubscriptionViewModel2.findActiveSubscription(purchases, true)
                    if (subscription != null) {
                        viewModel.activeSubscription = subscription
                        viewModel.onQueryFinished()
                    } else {
                        viewModel.retryQuery(generation, connectionId)
                    }
                }
            }
            else -> {
                val viewModel = target as SubscriptionViewModel2
                val response = payload as JSONObject?
                if (viewModel.isCurrentGeneration(connectionId)) {
                    // The query finishes only when a response arrived and the account store is
                    // synced. Any other outcome retries.
                    if (response != null && viewModel.accountStore.isSynced()) {
                        viewModel.onQueryFinished()
                    } else {
                        viewModel.retryQuery(generation, connectionId)
                    }
                }
            }
