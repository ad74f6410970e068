/*
 * Decides whether MainActivity shows a home subscription offer banner or an entitlement-pending
 * banner, and fills in their text. Offers arrive through requestOffer and onOfferLoaded. That
 * method picks either the staged offer or the primary one, checks that it can be rendered, and for
 * promotions posts a checkout query. refreshUi then runs the gates for visibility, suppression,
 * dismissal and frequency, and its result drives the views. EventBus events, network and layout
 * listeners all funnel into refreshTask on the main-thread handler. The constructor registers
 * those listeners and close must be called to remove them.
 */
package com.fenrivel.haloswan.ui.homeoffer;

import app.base.TypedHolder;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.media3.ui.k_2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.store.EntrySets;

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.pay.PayManager;
import com.fenrivel.haloswan.pay.access.VpnAccessGrantManager;
import com.fenrivel.haloswan.pay.homeoffer.HomeOfferRepository.Status;
import com.fenrivel.haloswan.ui.MainActivity;

import app.auth.AuthManager;
import app.teltetor.VpnManager;
import util.OfferIds;

import offerstate.ActionClickListener;
import offerstate.FeedbackEvent;
import offerstate.FeedbackPattern;
import offerstate.FeedbackState;
import offerstate.FeedbackStore;
import offerstate.HomeOfferCallback;
import offerstate.LinkVerifier;
import offerstate.NetworkListener;
import offerstate.OfferContext;
import offerstate.OfferSubscriber;
import offerstate.OutcomeSupplier;
import offerstate.PurchaseGate;


import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Objects;

import app.billing.CheckoutTask;
import app.billing.InAppMessageTask;
import app.billing.TimedCache;
import app.billing.TimeoutRunnable;

import app.billing2.HomeOffer;
import app.billing2.HomeOfferRepository;
import app.billing2.HomeOfferSpec;
import app.billing2.Identity;
import app.billing2.NetworkWatcher;
import app.billing2.OfferHelper;
import offers.SuppressionLog;

import offerkey.OfferKey;

import tasks.DeferredTask;

import org.greenrobot.eventbus.ThreadMode;

import pay.model.AttributionResult;
import pay.model.EntitlementsChanged;
import pay.model.Flag;
import app.ads.OfferRequestCallback;
import pay.model.EntitlementsPollFinished;
import pay.model.PurchaseLinked;

/**
 * Each registration made in the constructor is undone in close, so a presenter must be closed
 * before its activity goes away.
 */
public final class HomeOfferPresenter implements AutoCloseable {
    public final MainActivity activity;
    public final OutcomeSupplier vpnTransitioningSupplier;
    /**
     * Every refresh is posted through this main-looper handler, which lets close drop all queued
     * posts at once.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final k_2 layoutListener = new k_2(this, 3);
    /**
     * Holds two flags, blocked and consumed, which startBillingCheck sets together so the billing
     * check runs at most once per presenter. While blocked is set, refreshUi hides both banners.
     */
    public final PurchaseGate offerState = new PurchaseGate();
    public final OfferContext homeOfferStore;
    public final FeedbackStore feedbackStore;
    public final HomeOfferRepository offerSource;
    public final View contentView;
    public final View entitlementPendingView;
    public final View offerView, entitlementRetryView;
    public final TextView offerTextView, entitlementTextView, offerActionView;
    public final NetworkWatcher purchaseMonitor;
    /**
     * Posted by every event handler and by scheduleRefresh, so each UI update runs on the main
     * thread after the current message.
     */
    public final NetworkListener refreshTask = new NetworkListener(this, 0);
    public final OfferSubscriber statusListener = new OfferSubscriber(this);
    /**
     * Its canPresent result is checked both when choosing the staged offer and before a new offer
     * key is first shown, with the same arguments in both places.
     */
    public final TypedHolder frequencyLimiter;
    /**
     * closed is only ever set by close and makes refreshUi and onOfferLoaded return early. active
     * is read by evaluateGate and requestOffer. Clearing linkChecked allows the pending banner on
     * cached entries alone. entitlementsStale disables the retry view.
     */
    public boolean closed, active, linkChecked, entitlementsStale;
    /**
     * Incremented by close, by promoteFallbackOffer and for each new checkout query. Each query's
     * callback is built with the value current at that point.
     */
    public long requestSeq;
    /**
     * currentOffer is the offer being queried or shown. fallbackOffer keeps the primary offer when
     * the staged one was chosen, so promoteFallbackOffer can swap it in later.
     */
    public HomeOffer currentOffer, fallbackOffer;
    public HomeOfferUiModel uiModel;
    /**
     * Cancelled whenever a newer load replaces it, when a fallback is promoted, and on close.
     */
    public CheckoutTask pendingRequest;
    /**
     * Identity the current offer was loaded for. refreshUi shows an offer only while this equals
     * the session identity, so an offer loaded for another account stays hidden.
     */
    public Identity lastOfferKey;

    /**
     * The views are looked up once here, and the layout must contain every id used. The repository
     * callback is added under the repository's lock, matching the removal in close.
     */
    public HomeOfferPresenter(MainActivity activity, OutcomeSupplier vpnTransitioningSupplier) {
        this.activity = activity;
        this.vpnTransitioningSupplier = vpnTransitioningSupplier;
        this.homeOfferStore = OfferContext.INSTANCE;
        this.feedbackStore = FeedbackStore.INSTANCE;
        this.offerSource = HomeOfferRepository.getInstance();
        this.contentView = activity.findViewById(android.R.id.content);
        this.contentView.addOnLayoutChangeListener(layoutListener);
        this.entitlementPendingView = activity.findViewById(R.id.homeEntitlementPending);
        this.offerView = activity.findViewById(R.id.homeSubscriptionOffer);
        this.entitlementRetryView = activity.findViewById(R.id.homeEntitlementRetry);
        this.offerTextView = activity.findViewById(R.id.homeSubscriptionOfferText);
        this.entitlementTextView = activity.findViewById(R.id.homeEntitlementText);
        this.offerActionView = activity.findViewById(R.id.homeSubscriptionOfferAction);
        this.frequencyLimiter = new TypedHolder(new OfferHelper(activity));
        entitlementRetryView.setOnClickListener(new ActionClickListener(this, 0));
        activity.findViewById(R.id.homeEntitlementClose).setOnClickListener(new ActionClickListener(this, 1));
        activity.findViewById(R.id.homeSubscriptionOfferClose).setOnClickListener(new ActionClickListener(this, 2));
        offerActionView.setOnClickListener(new LinkVerifier(0, this, activity));
        synchronized (offerSource) {
            offerSource.callbacks.add(statusListener);
        }
        EventBus.getDefault().register(this);
        this.purchaseMonitor = new NetworkWatcher(activity, new NetworkListener(this, 1));
    }

    @Override
    public final void close() {
        // closed is set first so that any refresh or load already queued returns early. Bumping
        // requestSeq gives the number a new value that no in-flight query callback was built with.
        closed = true;
        requestSeq++;
        FeedbackStore feedback = feedbackStore;
        if (feedback != null) {
            ((IdentityHashMap) feedback.registry.owners).remove(this);
            feedback.release();
        }
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
        HomeOfferRepository source = offerSource;
        if (source != null) {
            synchronized (source) {
                source.callbacks.remove(statusListener);
            }
        }
        contentView.removeOnLayoutChangeListener(layoutListener);
        NetworkWatcher monitor = purchaseMonitor;
        if (monitor != null) {
            monitor.close();
        }
        // A null token removes every pending post on this handler, including queued refreshTask
        // runs.
        handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEntitlements(EntitlementsChanged event) {
        // Fresh entitlements re-enable the retry view before the refresh runs.
        entitlementsStale = false;
        handler.post(refreshTask);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPoll(EntitlementsPollFinished event) {
        handler.post(refreshTask);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAttribution(AttributionResult event) {
        // Toasts only when the offer gate is open and the event is about the current session
        // identity. Status ordinals 1 and 2 show the pending text, 3 and 4 the unconfirmed text,
        // and any other ordinal shows nothing.
        if (!isOfferAllowed()) return;
        Identity key = Identity.fromSession();
        if (event.offer == null || !event.offer.equals(key)) return;
        int ordinal = event.status.ordinal();
        int msgRes;
        if (ordinal == 1 || ordinal == 2) {
            msgRes = R.string.home_offer_attribution_pending;
        } else if (ordinal == 3 || ordinal == 4) {
            msgRes = R.string.home_offer_attribution_unconfirmed;
        } else {
            return;
        }
        Toast.makeText(activity, msgRes, Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLink(PurchaseLinked event) {
        // Events from an older auth generation are ignored. Otherwise clearing linkChecked lets
        // cached entries bring the pending banner back.
        if (event.generation == AuthManager.getInstance().currentGeneration()) {
            linkChecked = false;
            handler.post(refreshTask);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedback(FeedbackEvent event) {
        handler.post(refreshTask);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceSubscriptions(Flag event) {
        handler.post(refreshTask);
    }

    /**
     * Every condition is computed first and then checked in a fixed priority. For example, a
     * landscape phone without window focus reports PHONE_LANDSCAPE rather than WINDOW_BLOCKED.
     */
    public final HomeOfferUiGate.Reason evaluateGate() {
        MainActivity act = activity;
        boolean resumed = !closed && active
                && act.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
        Configuration configuration = act.getResources().getConfiguration();
        // Landscape blocks only phones: smallestScreenWidthDp 411 with landscape orientation is
        // blocked, 600 is not.
        boolean phoneLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                && configuration.smallestScreenWidthDp < 600;
        boolean windowBlocked = !act.hasWindowFocus() || act.isFinishing() || act.isDestroyed();
        boolean vpnTransitioning = vpnTransitioningSupplier.getAsBoolean();
        // When this VpnManager flag is set, the result is AD_VISIBLE.
        boolean adVisible = VpnManager.getInstance().flagAtomic.get();
        if (!resumed) {
            return HomeOfferUiGate.Reason.NOT_RESUMED;
        }
        if (phoneLandscape) {
            return HomeOfferUiGate.Reason.PHONE_LANDSCAPE;
        }
        if (windowBlocked) {
            return HomeOfferUiGate.Reason.WINDOW_BLOCKED;
        }
        if (adVisible) {
            return HomeOfferUiGate.Reason.AD_VISIBLE;
        }
        if (vpnTransitioning) {
            return HomeOfferUiGate.Reason.VPN_TRANSITIONING;
        }
        return HomeOfferUiGate.Reason.ALLOWED;
    }

    public final void scheduleRefresh() {
        // Removing the queued task first means several calls before the main loop runs collapse
        // into a single refresh.
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }

    public final void refreshUi() {
        if (closed) return;
        Identity current = Identity.fromSession();
        OfferContext store = homeOfferStore;
        // The store is bound to the current identity before any of its per-account state is read.
        store.bindAccount(current);
        EntrySets legacy = store.keySets;
        FeedbackStore feedback = feedbackStore;
        FeedbackState state = feedback.state;
        // The phase is captured before the toast block, and every later step uses this captured
        // value.
        HomeOfferFeedbackState.Phase phase = feedback.getPhase();
        boolean allowed = isOfferAllowed();

        if (allowed && feedback.getPhase() == HomeOfferFeedbackState.Phase.ACTIVE) {
            long now = SystemClock.elapsedRealtime();
            // The expiry is stamped only on the first ACTIVE refresh: with now at 120000 ms it
            // becomes 128000 and later refreshes keep it.
            if (state.phase == HomeOfferFeedbackState.Phase.ACTIVE && state.expiresAt == 0L) {
                state.expiresAt = now + 8000L;
            }
            SharedPreferences feedbackPrefs = SwanApplication.getInstance().getSharedPreferences("home_offer_purchase_feedback", Context.MODE_PRIVATE);
            String reqId = state.requestId;
            // The activation toast is shown once per purchase request.
            if (reqId != null && !reqId.equals(feedbackPrefs.getString("last_shown_request", null))) {
                // The shown id is stored in SharedPreferences, so the once-per-request rule still
                // holds after the process restarts.
                feedbackPrefs.edit().putString("last_shown_request", reqId).apply();
                feedback.consume();
                Toast.makeText(activity, R.string.home_offer_active_title, Toast.LENGTH_SHORT).show();
            }
        }

        // Clearing the timed cache removes one reason for the pending banner and one reason
        // startBillingCheck skips.
        if (AuthManager.getInstance().isFreeTier() || VpnAccessGrantManager.INSTANCE.hasValidGrant()) {
            TimedCache.DEFAULT.clear();
        }

        state.markShown(FeedbackStore.now());

        String reqId = state.requestId;
        // A feedback request the store has already acknowledged is no longer treated as pending.
        boolean matchesOffer = reqId != null && Objects.equals(store.acknowledgedRequestId, reqId);
        boolean pending = phase != HomeOfferFeedbackState.Phase.NONE && !matchesOffer;

        // The title follows the phase, but falls back to the generic pending text when nothing is
        // pending. For example, PLAY with an acknowledged request shows the generic text.
        int entitlementMsg = R.string.subscription_entitlement_pending;
        if (phase == HomeOfferFeedbackState.Phase.PLAY) {
            entitlementMsg = R.string.home_offer_play_title;
        } else if (phase == HomeOfferFeedbackState.Phase.ACTIVE) {
            entitlementMsg = R.string.home_offer_active_title;
        } else if (phase == HomeOfferFeedbackState.Phase.CONFIRMING) {
            entitlementMsg = R.string.home_offer_confirming_title;
        }
        if (!pending) {
            entitlementMsg = R.string.subscription_entitlement_pending;
        }
        entitlementTextView.setText(entitlementMsg);

        // By precedence the last clause is pending, or else an unchecked link with cached entries.
        boolean showPending = isOfferAllowed() && !offerState.blocked && !matchesOffer && fitsInLayout(entitlementPendingView) && (pending || !linkChecked && TimedCache.DEFAULT.hasEntries());
        entitlementPendingView.setVisibility(showPending ? View.VISIBLE : View.GONE);
        entitlementRetryView.setEnabled(!entitlementsStale);
        // The retry view is hidden once the purchase has reached PLAY or ACTIVE.
        entitlementRetryView.setVisibility(phase == HomeOfferFeedbackState.Phase.PLAY || phase == HomeOfferFeedbackState.Phase.ACTIVE ? View.GONE : View.VISIBLE);

        // The pending banner takes priority, because showOffer requires showPending to be false.
        boolean showOffer = isOfferAllowed() && !offerState.blocked && !showPending && uiModel != null && lastOfferKey != null && currentOffer != null && phase == HomeOfferFeedbackState.Phase.NONE && lastOfferKey.equals(Identity.fromSession());

        if (uiModel != null) {
            HomeOfferUiModel.Kind kind = uiModel.kind;
            boolean membership = VpnManager.getInstance().isPaidAccess();
            boolean recoveryMatches = currentOffer != null && currentOffer.isBottomSheetEligible() && Objects.equals(uiModel.userType, currentOffer.userType);
            // Paid access suppresses every offer except recovery, and except an AT_RISK promotion
            // whose current offer is bottom-sheet eligible with a matching user type.
            if (membership && kind != HomeOfferUiModel.Kind.RECOVERY && (kind != HomeOfferUiModel.Kind.PROMOTION || !"AT_RISK".equals(uiModel.userType) || !recoveryMatches)) {
                suppress(uiModel, "membership");
                // A promoted fallback schedules its own refresh, so this pass stops there.
                if (lastOfferKey != null && lastOfferKey.equals(Identity.fromSession()) && promoteFallbackOffer()) return;
                showOffer = false;
            }
        }

        if (uiModel != null) {
            HomeOfferUiGate.Reason gate = evaluateGate();
            // Gate blocks are logged in lower case, such as phone_landscape. NOT_RESUMED is not
            // logged. showOffer is already false in all these cases through isOfferAllowed.
            if (gate != HomeOfferUiGate.Reason.ALLOWED && gate != HomeOfferUiGate.Reason.NOT_RESUMED) {
                suppress(uiModel, gate.name().toLowerCase(Locale.ROOT));
            }
        }

        // Key shared by the dismissed and shown sets: the identity's full key, a colon, then the
        // serialized model.
        String legacyKey = showOffer ? lastOfferKey.toFullKey() + ":" + uiModel.serialize() : null;
        if (showOffer && (((HashSet) legacy.dismissedKeys).contains(legacyKey) || "AT_RISK".equals(uiModel.userType) && store.gate.blocked)) {
            suppress(uiModel, "foreground_dismissed");
            showOffer = false;
        }
        if (showOffer) {
            HomeOffer offer = currentOffer;
            Identity key = lastOfferKey;
            HomeOfferSpec submitted = store.submittedSpec;
            // An offer whose spec matches the order already submitted is held back.
            if (submitted != null && submitted.sameAs(HomeOfferSpec.fromOffer(offer, key))) {
                suppress(uiModel, "pending_order");
                if (promoteFallbackOffer()) return;
                showOffer = false;
            }
        }
        // The frequency check applies only to keys not yet shown, so a banner already on screen is
        // not dropped by later refreshes.
        if (showOffer && !((HashSet) legacy.shownKeys).contains(legacyKey)) {
            Identity key = lastOfferKey;
            HomeOfferUiModel model = uiModel;
            if (!frequencyLimiter.canPresent(key.toStorageKey(), model.userType, model.episodeId, OfferKey.of(currentOffer))) {
                suppress(uiModel, "frequency_limit");
                if (promoteFallbackOffer()) return;
                showOffer = false;
            }
        }

        offerView.setVisibility(showOffer ? View.VISIBLE : View.GONE);
        if (!showOffer) {
            // Whenever no offer is visible, the one-time billing check gets a chance to run.
            startBillingCheck();
            return;
        }

        boolean isRecovery = uiModel.kind == HomeOfferUiModel.Kind.RECOVERY;
        String body;
        if (isRecovery) {
            String offerId = uiModel.userType;
            String recoveryBody = uiModel.recoveryTitle;
            // BILLING_RETRY wins when either field names it. AT_RISK user type or an
            // AUTO_RENEW_OFF title gives AUTO_RENEW_OFF. Anything else falls back to GRACE.
            HomeOfferRecoveryPolicy.Kind policy = "BILLING_RETRY".equals(offerId) || "BILLING_RETRY".equals(recoveryBody)
                    ? HomeOfferRecoveryPolicy.Kind.BILLING_RETRY
                    : "AT_RISK".equals(offerId) || "AUTO_RENEW_OFF".equals(recoveryBody)
                            ? HomeOfferRecoveryPolicy.Kind.AUTO_RENEW_OFF
                            : HomeOfferRecoveryPolicy.Kind.GRACE;
            int ordinal = policy.ordinal();
            int titleRes;
            int bodyRes;
            // Strings are picked by the policy's ordinal: 1 uses the retry pair, 2 the at-risk
            // pair, and any other ordinal the grace pair.
            if (ordinal == 1) {
                titleRes = R.string.home_offer_recovery_retry_title;
                bodyRes = R.string.home_offer_recovery_retry_body;
            } else if (ordinal == 2) {
                titleRes = R.string.home_offer_recovery_at_risk_title;
                bodyRes = R.string.home_offer_recovery_at_risk_body;
            } else {
                titleRes = R.string.home_offer_recovery_grace_title;
                bodyRes = R.string.home_offer_recovery_grace_body;
            }
            body = activity.getString(titleRes) + "\n" + activity.getString(bodyRes);
        } else {
            String recoveryTitle = uiModel.recoveryTitle;
            // For promotions the body is the generic offer line followed by the model's
            // recoveryTitle.
            body = activity.getString(R.string.subscription_offer) + "\n" + recoveryTitle;
        }
        offerTextView.setText(body);
        int actionText = isRecovery ? R.string.profile_manage_subscription : R.string.subscription_offer;
        offerActionView.setText(actionText);

        // The fit check runs after the text is set, so the measured height reflects the new
        // content.
        if (!fitsInLayout(offerView)) {
            suppress(uiModel, "insufficient_space");
            offerView.setVisibility(View.GONE);
            promoteFallbackOffer();
            return;
        }

        if (!((HashSet) legacy.shownKeys).contains(legacyKey)) {
            handler.removeCallbacks(refreshTask);
            // This runs only the first time a key is shown. The queued refresh is dropped and the
            // task is posted to the offer view itself.
            offerView.post(new DeferredTask(25, this, legacyKey));
        }
    }

    public final void suppress(HomeOfferUiModel model, String reason) {
        // A null model is ignored. Because HashSet.add returns false for duplicates, a repeated
        // model and reason pair is skipped, and once 64 entries exist nothing more is reported.
        if (model != null) {
            SuppressionLog log = homeOfferStore.suppressionLog;
            String entry = model.serialize() + ":" + reason;
            HashSet entries = (HashSet) log.entries;
            // Each suppression is reported once, up to 64 entries.
            if (entry != null && entries.size() < 64 && entries.add(entry)) {
                try {
                    com.bumptech.glide.c_2.n("home_offer_suppressed", model, reason);
                } catch (Throwable ignored) {
                    // Analytics failures must not affect the UI.
                }
            }
        }
    }

    public final void startBillingCheck() {
        boolean allowed = isOfferAllowed();
        boolean shown = offerView.isShown() && isOfferAllowed();
        // idle is true while a purchase feedback phase is active or cached entries exist, and
        // either one stops the check.
        boolean idle = feedbackStore.getPhase() != HomeOfferFeedbackState.Phase.NONE || TimedCache.DEFAULT.hasEntries();

        if (offerState.consumed || offerState.blocked || !allowed || shown || idle) return;

        // Both flags are set before posting, so a second call returns early. Setting blocked also
        // hides both banners from then on.
        offerState.blocked = true;
        offerState.consumed = true;
        Identity identity = Identity.fromSession();
        PayManager payMgr = PayManager.getInstance(activity.getApplication());
        OutcomeSupplier outcome = new OutcomeSupplier(this, 0);
        FeedbackPattern failCallback = new FeedbackPattern(this, identity, 0);
        FeedbackPattern successCallback = new FeedbackPattern(this, identity, 1);
        Identity current = Identity.fromSession();
        int session = payMgr.clientGeneration;
        // The task receives the client generation and identity as they are at the moment it is
        // posted.
        payMgr.mainHandler.post(new InAppMessageTask(payMgr, successCallback, current, session, activity, outcome, failCallback));
    }

    public final void onOfferLoaded(OfferRequestCallback result) {
        // Non-success loads are ignored entirely, which leaves any offer already shown in place.
        if (closed || (Status) result.source != Status.SUCCESS) return;
        HomeOffer offer = (HomeOffer) result.payload;
        Identity identity = Identity.fromSession();
        if (offer == null || identity == null) return;

        OfferContext store = homeOfferStore;
        store.bindAccount(identity);
        PurchaseGate loadState = store.gate;
        HomeOffer cachedOffer = offer.stagedOffer;
        HomeOffer selectedOffer = offer;

        // The staged offer is preferred unless it was used, already submitted or rate-limited.
        if (!loadState.consumed && !loadState.blocked && cachedOffer != null && cachedOffer.isBottomSheetEligible()) {
            HomeOfferSpec submitted = store.submittedSpec;
            if (submitted == null || !submitted.sameAs(HomeOfferSpec.fromOffer(cachedOffer, identity))) {
                OfferKey key = OfferKey.of(cachedOffer);
                // The same limiter key refreshUi uses, so a staged offer chosen here will not be
                // rejected there for frequency.
                if (frequencyLimiter.canPresent(identity.toStorageKey(), cachedOffer.userType, cachedOffer.episodeId, key)) {
                    selectedOffer = cachedOffer;
                }
            }
        }

        final boolean usedStaged = selectedOffer.fromStagedOffer;
        HomeOfferUiModel model = HomeOfferUiModel.fromModel(selectedOffer);
        HomeOfferUiModel.Kind kind = model.kind;
        // An AT_RISK model is dropped while the store gate is blocked, which hides the banner on
        // the next refresh.
        boolean directRecovery = "AT_RISK".equals(model.userType) && loadState.blocked;
        if (directRecovery) {
            currentOffer = null;
            uiModel = null;
            refreshUi();
            return;
        }

        String presentationType = model.displayType;
        // Recovery needs BANNER or BOTTOM_SHEET, one of three user types, MANAGE_SUBSCRIPTION and
        // a title. Promotions need BOTTOM_SHEET, one of four user types and six non-blank texts,
        // so a promotion with BANNER display is rejected.
        boolean renderable = !HomeOfferUiModel.isBlank(model.userType) && !HomeOfferUiModel.isBlank(model.episodeId)
                && (kind == HomeOfferUiModel.Kind.RECOVERY
                        ? ("BANNER".equals(presentationType) || "BOTTOM_SHEET".equals(presentationType))
                                && ("GRACE".equals(model.userType) || "BILLING_RETRY".equals(model.userType) || "AT_RISK".equals(model.userType))
                                && "MANAGE_SUBSCRIPTION".equals(model.recoveryMessage)
                                && !HomeOfferUiModel.isBlank(model.recoveryTitle)
                        : "BOTTOM_SHEET".equals(presentationType)
                                && ("TRIAL_CANCELLED".equals(model.userType) || "GRACE".equals(model.userType)
                                        || "AT_RISK".equals(model.userType) || "LAPSED".equals(model.userType))
                                && !HomeOfferUiModel.isBlank(model.promotionText) && !HomeOfferUiModel.isBlank(model.secondaryLabel)
                                && !HomeOfferUiModel.isBlank(model.headline) && !HomeOfferUiModel.isBlank(model.message)
                                && !HomeOfferUiModel.isBlank(model.detail) && !HomeOfferUiModel.isBlank(model.primaryLabel));
        if (!renderable) {
            currentOffer = null;
            uiModel = null;
            refreshUi();
            return;
        }

        HomeOffer previousOffer = currentOffer;
        Identity previousIdentity = lastOfferKey;
        // This compares object references: the same offer object for the same identity, already
        // modelled or queried, only triggers a refresh, with no new event or query.
        if (previousOffer == selectedOffer && identity.equals(previousIdentity) && (uiModel != null || pendingRequest != null)) {
            refreshUi();
            return;
        }

        Bundle eventData = new Bundle();
        // The boolean show flag is logged as 1 or 0.
        eventData.putLong("show", selectedOffer.show ? 1L : 0L);
        eventData.putString("reason", com.bumptech.glide.c_2.b(selectedOffer.reason));
        eventData.putString("user_type", com.bumptech.glide.c_2.b(selectedOffer.userType));
        eventData.putString("display_type", com.bumptech.glide.c_2.b(selectedOffer.displayType));
        eventData.putString("subscription_kind", com.bumptech.glide.c_2.b(selectedOffer.subscriptionKind));
        com.bumptech.glide.c_2.m(eventData, "home_offer_response");

        // The new sequence number is taken before the old query is cancelled and is handed to this
        // load's callback.
        final long reqId = ++requestSeq;
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
        lastOfferKey = identity;
        currentOffer = selectedOffer;
        // A fallback is kept only when the staged offer was chosen and the primary one can be
        // shown.
        fallbackOffer = (usedStaged && offer.isShowable()) ? offer : null;
        // Clearing the model hides any previous banner while the new offer is being checked.
        uiModel = null;
        refreshUi();

        // Recovery banners need no product query, so the model is applied directly.
        if (kind == HomeOfferUiModel.Kind.RECOVERY) {
            uiModel = model;
            refreshUi();
            return;
        }

        final HomeOfferSpec spec = HomeOfferSpec.fromOffer(selectedOffer, identity);
        if (spec == null || !spec.isComplete() || !OfferIds.isValid(spec.productId)) {
            suppress(model, "invalid_offer");
            // Marking the gate consumed stops later loads from picking the staged offer again. The
            // primary offer is then shown directly, without a query.
            if (usedStaged) {
                loadState.consumed = true;
            }
            if (offer != selectedOffer && offer.isShowable()) {
                fallbackOffer = null;
                currentOffer = offer;
                uiModel = HomeOfferUiModel.fromModel(offer);
                refreshUi();
            }
            return;
        }

        boolean staged = selectedOffer.fromStagedOffer;
        PayManager payMgr = PayManager.getInstance(activity.getApplication());
        HomeOfferCallback callback = new HomeOfferCallback(this, reqId, identity, model, staged, offer);
        CheckoutTask query = new CheckoutTask(payMgr, callback, spec);
        // Stored as pendingRequest so that a later load, a promotion or close can cancel it.
        payMgr.mainHandler.post(new TimeoutRunnable(query, 0));
        pendingRequest = query;
    }

    public final boolean isOfferAllowed() {
        // Each call re-evaluates every gate condition, so results can differ within a single
        // refresh.
        return evaluateGate() == HomeOfferUiGate.Reason.ALLOWED;
    }

    public final boolean promoteFallbackOffer() {
        OfferContext store = homeOfferStore;
        PurchaseGate gate = store.gate;
        HomeOffer current = currentOffer;
        HomeOffer fallback = fallbackOffer;
        // Promotion happens only from a staged offer to a showable primary, while the store gate
        // is not blocked.
        if (!gate.blocked && current != null && current.fromStagedOffer && fallback != null && fallback.isShowable()) {
            offerView.setVisibility(View.GONE);
            requestSeq++;
            if (pendingRequest != null) {
                pendingRequest.cancel();
                pendingRequest = null;
            }
            HomeOffer promoted = currentOffer = fallbackOffer;
            fallbackOffer = null;
            uiModel = HomeOfferUiModel.fromModel(promoted);
            // Consuming the store gate stops the next load from choosing the staged offer again.
            // The true result tells refreshUi callers to stop, since a refresh is already
            // scheduled.
            store.gate.consumed = true;
            scheduleRefresh();
            return true;
        }
        return false;
    }

    public final void requestOffer() {
        // Results arrive in onOfferLoaded.
        if (!closed && active) {
            HomeOfferRepository source = offerSource;
            if (source != null) {
                source.request(this::onOfferLoaded);
            }
        }
    }

    public final boolean fitsInLayout(View candidate) {
        Rect visible = new Rect();
        View root = contentView;
        root.getWindowVisibleDisplayFrame(visible);
        // A root that has not been laid out yet (width or height 0) never fits.
        if (root.getHeight() == 0 || root.getWidth() == 0) return false;

        // Width is capped at the root minus 40dp: with a 1080 px root at density 2.0, that is 1080
        // − 80 = 1000 px.
        int maxWidth = Math.max(0, root.getWidth() - dpToPx(40));
        candidate.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The candidate must have a View parent. Its padded inner height must be positive and at
        // least the candidate's measured height.
        View viewGroup = (View) candidate.getParent();
        int paddedRoot = viewGroup.getHeight() - viewGroup.getPaddingTop() - viewGroup.getPaddingBottom();
        if (paddedRoot <= 0 || candidate.getMeasuredHeight() > paddedRoot) return false;

        AppCompatActivity act = activity;
        int titleHeight = act.findViewById(R.id.layoutTitle).getHeight();
        int selectHeight = act.findViewById(R.id.layoutSelect).getHeight();
        int connectHeight = act.findViewById(R.id.layoutConnect).getHeight();
        int lowerHeight = act.findViewById(R.id.tvStatus).getHeight() + connectHeight;
        // The reserved height is 96dp plus the status and connect heights: at density 2.0 with 60
        // and 400 px, that gives 192 + 460 = 652.
        int refHeight = dpToPx(96) + lowerHeight;

        Rect viewRect = new Rect();
        if (root instanceof ViewGroup && ((ViewGroup) root).getChildCount() > 0 && ((ViewGroup) root).getChildAt(0).getGlobalVisibleRect(viewRect)) {
            // If the first child does not overlap the window frame, the visible area becomes empty
            // and nothing fits.
            if (!visible.intersect(viewRect)) {
                visible.setEmpty();
            }
        }

        int available = Math.min(root.getHeight(), visible.height());
        int candidateHeight = Math.max(dpToPx(56), candidate.getMeasuredHeight());
        // The candidate counts as at least 56dp. With title 200, select 300, reserve 652 and a 112
        // px candidate, the total is 1264, which fits in 2200. The sum is taken as a long so it
        // cannot overflow an int.
        return available > 0 && candidateHeight > 0 && refHeight > 0 && (long) titleHeight + selectHeight + refHeight + candidateHeight <= available;
    }

    public final int dpToPx(int dp) {
        // Rounds to the nearest pixel: 40dp at density 2.625 gives 105 px.
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }
}
