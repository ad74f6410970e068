/*
 * Performs one deferred action on the stored target each time run is called, with the case picked
 * by the kind code fixed in the constructor. The cases do different jobs: resetting an offer
 * presenter, running commons-lang failable runnables, posting events to the default EventBus, and
 * adjusting activity or view state. The default case handles a subscription timeout by choosing
 * and showing a recovery failure from the action in progress and from the purchased and linked
 * product ids.
 */
package app.dispatch5;

import android.graphics.Rect;
import android.view.View;

import app.acquisition.AcquisitionHelper;
import app.billing2.Identity;
import app.cache2.CacheEntry;
import org.greenrobot.eventbus.EventBus;
import app.billing.CheckoutTask;
import app.pendinglink.LinkResolveListener;
import app.server.PanelScrollView;
import app.ui.handlers.SubscriptionViewModel2;
import offerstate.OfferSubscriber;
import pay.model.AttributionResult;
import pay.model.RestoreLinkSucceeded;
import ui.Registration;

import com.fenrivel.haloswan.pay.RestorePurchaseAnalytics;
import com.fenrivel.haloswan.pay.SubscriptionRecoveryState;
import com.fenrivel.haloswan.startup.StartupGateActivity;
import com.fenrivel.haloswan.ui.AppSelectorActivity;
import com.fenrivel.haloswan.ui.ChangePasswordActivity;
import com.fenrivel.haloswan.ui.homeoffer.HomeOfferPresenter;

import java.util.HashSet;

import org.apache.commons.lang3.Functions;
import org.apache.commons.lang3.function.Failable;
import org.apache.commons.lang3.function.FailableRunnable;
import org.strongswan.android.logic.CharonVpnService;

/**
 * A single Runnable whose behaviour is chosen by kind. The target must be the type its case casts
 * to, or run throws ClassCastException. Any kind outside 0 to 28 takes the default branch and
 * expects a SubscriptionViewModel2. Kinds 0 to 5, 7, 9, 12, 16 to 22 and 25 (library roles) stand
 * in leftout/app/dispatch5/TaskDispatcher.java.
 */
public final class TaskDispatcher implements Runnable {
    public final int kind;
    public final Object target;

    public TaskDispatcher(Object obj, int executor) {
        this.kind = executor;
        this.target = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        Object obj = this.target;
        switch (kind) {
            // Raising requestSeq, for example from 4 to 5, gives the coming refetch a new sequence
            // number, and the offer, UI model, fallback, key and link flag are cleared before
            // refreshUi reads them.
            case 6:
                HomeOfferPresenter homeOfferPresenter = ((OfferSubscriber) obj).presenter;
                long nextGeneration = homeOfferPresenter.requestSeq + 1L;
                homeOfferPresenter.requestSeq = nextGeneration;
                homeOfferPresenter.currentOffer = null;
                homeOfferPresenter.uiModel = null;
                homeOfferPresenter.fallbackOffer = null;
                homeOfferPresenter.lastOfferKey = null;
                homeOfferPresenter.linkChecked = false;
                // Any pending request is cancelled and its reference set to null; if there is
                // none, nothing is cancelled.
                CheckoutTask pendingCall = homeOfferPresenter.pendingRequest;
                if (pendingCall != null) {
                    pendingCall.cancel();
                    homeOfferPresenter.pendingRequest = null;
                }
                // refreshUi runs even while the presenter is inactive, but a new offer is
                // requested only when active is true.
                homeOfferPresenter.refreshUi();
                if (homeOfferPresenter.active) {
                    homeOfferPresenter.requestOffer();
                }
                return;
            // Kinds 8 and 10 run the target through the commons-lang helpers, which rethrow a
            // checked exception as an unchecked one.
            case 8:
                Functions.run((Functions.FailableRunnable) obj);
                return;
            case 10:
                Failable.run((FailableRunnable) obj);
                return;
            case 11:
                CharonVpnService.c((CharonVpnService) obj);
                return;
            case 13:
                AttributionResult attributionResult = (AttributionResult) obj;
                // The result is posted only when its offer identity equals the one built from the
                // current session; a null offer or a different identity is dropped without any
                // event.
                Identity currentIdentity = Identity.fromSession();
                Identity resultIdentity = attributionResult.offer;
                if (resultIdentity != null && resultIdentity.equals(currentIdentity)) {
                    EventBus.getDefault().post(attributionResult);
                    return;
                }
                return;
            case 14:
                CacheEntry cacheEntry = (CacheEntry) obj;
                // The entry's owner id, key, generation and enabled flag are copied into a new
                // event, so subscribers get those values and not the entry itself.
                EventBus.getDefault().post(new RestoreLinkSucceeded(cacheEntry.ownerId, cacheEntry.key, cacheEntry.generation, cacheEntry.enabled));
                return;
            case 15:
                ((LinkResolveListener) obj).onLinkResolved(AcquisitionHelper.createEmpty());
                return;
            case 23:
                Registration registration = (Registration) obj;
                // A registration cancelled before this Runnable runs has its action skipped.
                if (!registration.cancelled) {
                    registration.action.run();
                    return;
                }
                return;
            case 24:
                ((StartupGateActivity) obj).continueStartup();
                return;
            case 26:
                // findFocus is null when neither the view nor a descendant has focus, and then
                // nothing scrolls; otherwise a 300 by 48 focused view asks for the rectangle (0,
                // 0, 300, 48) in its own coordinates to be shown at once, without animation.
                View findFocus = ((PanelScrollView) obj).findFocus();
                if (findFocus != null) {
                    findFocus.requestRectangleOnScreen(new Rect(0, 0, findFocus.getWidth(), findFocus.getHeight()), true);
                    return;
                }
                return;
            case 27:
                AppSelectorActivity appSelectorActivity = (AppSelectorActivity) obj;
                // Applies the mode the selector reports at the moment this runs.
                appSelectorActivity.applyMode(appSelectorActivity.modeSelector.getMode());
                return;
            case 28:
                ((ChangePasswordActivity) obj).localErrorRes = 0;
                return;
            default:
                // Acts only while the stored generation is still the current request and the
                // action is not NONE; otherwise the timeout is ignored.
                SubscriptionViewModel2 subscriptionViewModel2 = (SubscriptionViewModel2) obj;
                if (subscriptionViewModel2.isCurrentRequest(subscriptionViewModel2.generation)) {
                    SubscriptionRecoveryState.Action action = subscriptionViewModel2.action;
                    SubscriptionRecoveryState.Action noAction = SubscriptionRecoveryState.Action.NONE;
                    if (action != noAction) {
                        subscriptionViewModel2.restoreAnalytics.recordResult(RestorePurchaseAnalytics.Result.TIMEOUT);
                        SubscriptionRecoveryState.Action currentAction = subscriptionViewModel2.action;
                        HashSet<String> purchasedIds = subscriptionViewModel2.purchasedProductIds;
                        HashSet linkedIds = subscriptionViewModel2.linkedProductIds;
                        SubscriptionRecoveryState.Failure failure;
                        // The outer check already ruled out NONE, so this branch is reached only
                        // if action changed after that check, for example during recordResult.
                        if (currentAction == noAction) {
                            failure = SubscriptionRecoveryState.Failure.NONE;
                        } else if (currentAction == SubscriptionRecoveryState.Action.CHECKING) {
                            failure = SubscriptionRecoveryState.Failure.PREFLIGHT_TIMEOUT;
                        } else {
                            // Null and empty ids are skipped. The first purchased id that is also
                            // linked stops the loop, so purchased {a, b} with linked {b} gives
                            // ENTITLEMENTS_NOT_ACTIVE in any order, while linked {} gives
                            // LINK_TIMEOUT.
                            boolean entitlementsInactive = false;
                            boolean hasUnlinked = false;
                            for (String productId : purchasedIds) {
                                if (productId != null && !productId.isEmpty()) {
                                    if (linkedIds.contains(productId)) {
                                        entitlementsInactive = true;
                                        break;
                                    }
                                    hasUnlinked = true;
                                }
                            }
                            // When there are no usable ids, for example an empty set, RESTORE
                            // gives RESTORE_QUERY_TIMEOUT and any other action gives
                            // PURCHASE_UNCONFIRMED.
                            if (entitlementsInactive) {
                                failure = SubscriptionRecoveryState.Failure.ENTITLEMENTS_NOT_ACTIVE;
                            } else if (hasUnlinked) {
                                failure = SubscriptionRecoveryState.Failure.LINK_TIMEOUT;
                            } else {
                                failure = currentAction == SubscriptionRecoveryState.Action.RESTORE ? SubscriptionRecoveryState.Failure.RESTORE_QUERY_TIMEOUT : SubscriptionRecoveryState.Failure.PURCHASE_UNCONFIRMED;
                            }
                        }
                        // Only this path shows a message; every earlier exit returns without
                        // showing one.
                        subscriptionViewModel2.showFailureMessage(failure);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
