/*
 * LiveData observer for SubscriptionViewModel2 with two roles chosen by kind. Kind 0 reacts to a
 * RetryState during a purchase flow, and any other kind reacts to a new list of purchases. Both
 * drop values from an older generation: kind 0 compares the retry deadline with AuthManager's
 * current generation, the other compares the account id with the user session's generation.
 */
package app.ui.handlers;

import androidx.lifecycle.Observer;

import com.android.billingclient.api.Purchase;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.pay.SubscriptionRecoveryState;

import app.auth.AuthManager;
import app.cache.RetryState;

import java.util.List;

public final class SubscriptionObserver implements Observer {
    public final SubscriptionViewModel2 viewModel;
    public final int kind;

    public SubscriptionObserver(SubscriptionViewModel2 viewModel, int kind) {
        this.kind = kind;
        this.viewModel = viewModel;
    }

    @Override
    public final void onChanged(Object value) {
        switch (kind) {
            case 0: {
                RetryState retry = (RetryState) value;
                if (retry != null && retry.deadline == AuthManager.getInstance().currentGeneration()) {
                    SubscriptionViewModel2 self = viewModel;
                    // Proceeds only while the model's generation is current and PURCHASE is either
                    // the action or the fallback action.
                    if (self.isCurrentRequest(self.generation)
                            && (self.action == SubscriptionRecoveryState.Action.PURCHASE
                                    || self.fallbackAction == SubscriptionRecoveryState.Action.PURCHASE)) {
                        // The attempts value picks the outcome: 15 resets the flow, each listed
                        // value forces the PURCHASE action and shows the purchase-failed error
                        // with the reason, and any other value is ignored.
                        switch (retry.attempts) {
                            case 15:
                                self.resetFlow();
                                return;
                            case 10:
                            case 14:
                            case 16:
                            case 18:
                            case 100:
                            case 102:
                            case 103:
                            case 104:
                            case 105:
                            case 106:
                            case 107:
                                self.action = SubscriptionRecoveryState.Action.PURCHASE;
                                self.showError(R.string.pay_purchase_failed, retry.reason);
                                return;
                            default:
                                return;
                        }
                    }
                }
                return;
            }
            default: {
                List list = (List) value;
                SubscriptionViewModel2 self = viewModel;
                if (self.closed || list == null) {
                    return;
                }
                if (self.accountId != self.userSession.currentGeneration()) {
                    // On an account change the list is not processed further; checkAccountChange
                    // handles the switch.
                    self.checkAccountChange();
                    return;
                }

                // The flag is set before tryAutoRestore runs, and the forced refresh follows
                // whether or not it restored.
                self.pendingAutoRestore = true;
                if (self.tryAutoRestore()) {
                    self.notifyState();
                }
                self.refresh(true);
                if (self.action == SubscriptionRecoveryState.Action.PURCHASE && self.isCurrentRequest(self.generation)) {
                    // Pending purchase of the current product, made no more than 5 s before the flow started
                    for (Object obj : list) {
                        Purchase purchase = (Purchase) obj;
                        // State 2 is PENDING. Example: with purchaseStartedAt at 20000, a pending
                        // purchase of productId at time 15000 or later shows the message, one at
                        // 14999 does not, and only the first match counts.
                        if (purchase.getPurchaseState() == 2
                                && purchase.getProducts().contains(self.productId)
                                && purchase.getPurchaseTime() >= self.purchaseStartedAt - 5000L) {
                            self.showStringError(R.string.subscription_pending, false);
                            break;
                        }
                    }
                }
                break;
            }
        }
    }
}
