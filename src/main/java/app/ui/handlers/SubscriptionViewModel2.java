/*
 * Runs a subscription page: it keeps the plan catalog, the current action (CHECKING, PURCHASE,
 * RESTORE or NONE) and the feedback and error state, and publishes a fresh SubscriptionState
 * snapshot through stateLiveData whenever notifyState runs. A purchase goes startPreflight, then
 * beginFlow(CHECKING), then a PreflightEvaluator, then onPreflightResult, which launches billing.
 * A restore goes startRestore, then beginFlow(RESTORE), then a billing reconnect with a 30 s
 * timeout. Either flow completes only when one product id sits in purchasedProductIds,
 * linkedProductIds and verifiedProductIds at once; the EventBus handlers fill those sets and call
 * tryFinishWithVerified. The generation counter, raised by beginFlow, resetFlow, setFailure and
 * onCleared, together with accountId is what isCurrentRequest checks, so stale callbacks drop out.
 */
package app.ui.handlers;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.pay.PayManager;
import com.fenrivel.haloswan.pay.PurchasePreflightCoordinator;
import com.fenrivel.haloswan.pay.PurchasePreflightPolicy;
import com.fenrivel.haloswan.pay.RestorePurchaseAnalytics;
import com.fenrivel.haloswan.pay.SubscriptionFeedbackState;
import com.fenrivel.haloswan.pay.SubscriptionRecoveryState;
import com.fenrivel.haloswan.pay.TierResolver;
import com.fenrivel.haloswan.pay.access.VpnAccessGrantManager;
import com.fenrivel.haloswan.pay.homeoffer.HomeOfferPurchaseSpec;
import com.fenrivel.haloswan.pay.link.PurchaseLinkService;
import com.fenrivel.haloswan.ui.model.SubscriptionInfo;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.ThreadMode;

import app.adapter.TaggedAdapter;
import app.ads.OfferRequestCallback;
import app.auth.AuthManager;
import app.auth.SubscriptionInfo2;
import app.billing.AudioPositionTracker;
import app.billing.Cancellable;
import app.billing.TokenSlot;
import app.billing.HomeOfferLauncher;
import app.billing.KeyHolder;
import app.billing.PendingResult;
import app.billing.PreflightCoordinator;
import app.billing.PreflightEvaluator;
import app.billing.PreflightResult;
import app.billing.PreflightTask;
import app.billing.RestoreConnectCallback;
import app.billing.TimedCache;
import app.billing2.HomeOfferRepository;
import app.billing2.HomeOfferSpec;
import app.billing2.ItemList;
import app.cache.CacheRecord;
import app.callbacks.ProbeTask;
import app.collect.Analytics;
import app.core.BitSetDelegate;
import app.core.FeedbackState;
import app.dispatch5.TaskDispatcher;
import app.dispatch4.SwitchRunnable;
import app.eligibility.EligibilityCheck;
import app.wrapper.TaggedWrapper;
import app.offer.state.OfferStateStore;
import app.pendinglink.SubscriptionCache;
import app.refresh.RefreshTask;
import app.restore.AdCallback2;
import app.teltetor.AppRuntimeHelper;
import app.teltetor.CountryRules;
import app.teltetor.TimeUtils;
import app.teltetor.VpnManager;
import app.snapshot.AccountSnapshot;
import app.tasks.TaskQueue;
import app.tokens.TokenStateStore;
import app.vpn.VpnTaskRunnable;
import app.cache2.EntryRemover;
import app.tracking.RestoreTracker;
import app.util3.AppUtils;
import audio.AudioTimestampBuffer;
import masking.EmailMasker;
import pay.model.EntitlementsChanged;
import pay.model.Flag;
import pay.model.LinkConflict;
import pay.model.LinkSucceeded;
import pay.model.RestoreLinkSucceeded;
import pay.model.SessionKicked;
import pay.model.VerifiedEntitlementsEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import timing.ServerClock;

/**
 * ViewModel for the subscription page.
 *
 * <p>Loads the plan catalog and drives the preflight, purchase and restore flows.
 * Asynchronous callbacks carry the account id and generation captured when they
 * were started and are ignored once either has moved on.</p>
 */
public final class SubscriptionViewModel2 extends androidx.lifecycle.AndroidViewModel {

    // ── Services and observable state ─────────────────────────────────────────
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Its currentGeneration() value is what accountId stores and what every account check compares
     * against; a change in that value resets the whole page through checkAccountChange.
     */
    public final AuthManager userSession = AuthManager.getInstance();
    /**
     * Supplies the products and purchases LiveData, the per-tier pending offers and the restore
     * bookkeeping (restoreRequestId, restoreAccountId, restoring, restoreAttempt) that
     * startRestore claims and cancelPending releases.
     */
    public final PayManager billing;
    /**
     * Tracks the entitlement refresh in flight: lastTimestamp holds the ServerClock that
     * updatePosition returned, and onPurchaseResult accepts only that exact instance.
     */
    public final AudioPositionTracker purchaseFlow;
    public final RefreshTask reconnectRunner;
    /**
     * Receives a new SubscriptionState built from this object on each notifyState;
     * MutableLiveData.setValue must run on the main thread, which the MAIN-mode EventBus handlers
     * and main-handler callbacks respect.
     */
    public final androidx.lifecycle.MutableLiveData stateLiveData = new androidx.lifecycle.MutableLiveData();

    /** Account id the page state belongs to; a mismatch triggers {@link #checkAccountChange}. */
    public long accountId;
    /** Advanced on every flow reset; async callbacks compare against it. */
    public long generation;
    /** Advanced for every products load and account change. */
    public long sequence;
    /**
     * Reset to "" both at construction and on an account change.
     */
    public String pendingPageId;

    // ── Action state ──────────────────────────────────────────────────────────
    /** Current action flow (CHECKING / PURCHASE / RESTORE / NONE). */
    public SubscriptionRecoveryState.Action action;
    /** Action that late events may still complete after the flow itself has ended. */
    public SubscriptionRecoveryState.Action fallbackAction;
    /** Restore request id kept for {@link #fallbackAction}; -1 when there is none. */
    public long actionStartedAt;
    /**
     * When true, tryAutoRestore rebuilds the catalog once billing has product details, no action
     * runs and no load is in progress; loadOffers clears it again.
     */
    public boolean pendingAutoRestore;
    /**
     * Carries the active flag, account, request id, tokens and events of the running restore;
     * beginFlow(RESTORE) fills it and cancelPending empties it.
     */
    public final RestoreTracker restoreTracker;
    /**
     * Copy of restoreTracker.requestId; a positive value means a restore request is still
     * registered with the link service and billing, and -1 means there is none.
     */
    public long restoreRequestId;
    /**
     * Set to the showStatus flag of the last setFailure, so it is true only after a failure shown
     * as an error; every new flow or reload clears it.
     */
    public boolean errorShown;
    public String statusMessage;
    /**
     * Read and cleared by applyTierResult, where together with the sign-in state it decides
     * upgradeFlag and fallbackTier.
     */
    public boolean tierFlag;
    public boolean upgradeFlag;
    public boolean hasPurchaseToken;
    /**
     * Tier handed to applyTierResult; it becomes fallbackTier only when the caller allows it, the
     * user is signed in and tierFlag is false.
     */
    public TierResolver.Tier pendingTier;
    public TierResolver.Tier fallbackTier;
    /** Wall-clock ms when the current purchase was launched. */
    public long purchaseStartedAt;
    /** Product ids that a purchase event must carry to belong to the current purchase. */
    public final HashSet<String> pendingPurchaseIds;
    /**
     * Set by refreshProducts and cleared on an account change; while true, preflight, restore,
     * auto restore and another products load are all refused.
     */
    public boolean productsLoading;
    /**
     * loadHomeOffer issues a request only while this is false and sets it first, so repeated calls
     * during one request do nothing.
     */
    public boolean homeOfferLoading;
    public boolean productsLoadingForced;
    /**
     * Makes retryVerification start verifyPurchase once per flow; beginFlow, resetFlow and
     * setFailure clear it.
     */
    public boolean reloadPending;
    /**
     * While false and no action runs, refresh does not fetch and only records the request in
     * reloadScheduled.
     */
    public boolean sessionKicked;
    /**
     * Accumulates forced refresh requests that arrived while refresh was deferring (no action and
     * no kicked session).
     */
    public boolean reloadScheduled;
    /**
     * Entitlement the page shows; filled from the VPN token cache, the device subscription cache
     * or a fetch started by refresh.
     */
    public SubscriptionInfo2 entitlement;
    /**
     * Holds the AccountSnapshot of the account that refreshEntitlements last dispatched for, so
     * each signed-in account triggers the link service only once.
     */
    public final TaggedAdapter entitlementCache;
    /**
     * Flow timeout, posted with a 120 s delay when a flow starts or a purchase launches, and
     * removed on reset, failure and close.
     */
    public final TaskDispatcher timeoutRunnable;

    // ── Purchase link / feedback state ────────────────────────────────────────
    public final HashSet<String> purchasedProductIds = new HashSet<>();
    public final HashSet<String> linkedProductIds = new HashSet<>();
    public final HashSet<String> verifiedProductIds = new HashSet<>();
    /**
     * Holds a FeedbackState stamped with its account; while feedbackFor returns it for the current
     * account, no new preflight, restore or products load starts until consumeFeedback clears it.
     */
    public final TaggedAdapter feedbackState;
    /**
     * Holds the last error message stamped with its account; setFailure writes it and an empty
     * message clears it.
     */
    public final TaggedAdapter errorState;
    /** Per-account map productId → {@link KeyHolder} with the owner reported by a link conflict. */
    public final BitSetDelegate linkConflicts;
    /**
     * Tagged with an account and holding the retry the page offers: RESTORE after a failed
     * purchase or restore shown as an error, RELOAD otherwise.
     */
    public final BitSetDelegate retryState;

    /**
     * Set by onCleared; afterwards notifyState publishes nothing, isCurrentRequest is always false
     * and refresh and the inventory handlers do nothing.
     */
    public boolean closed;

    public OfferRequestCallback paymentSession;

    // ── Analytics / cleanup ───────────────────────────────────────────────────
    public final AdCallback2 restoreAnalytics;
    /**
     * Cancellable home-offer launch; every new flow, reset, failure and close cancels it.
     */
    public Cancellable pendingTask;
    /**
     * Running preflight; it is started by posting PreflightTask(evaluator, 0) to the coordinator's
     * handler and stopped by posting PreflightTask(evaluator, 1).
     */
    public PreflightEvaluator preflightEvaluator;
    /**
     * onPreflightResult only acts on a result that is this same instance; flow start, reset and
     * failure clear it.
     */
    public PreflightResult preflightCheck;
    /**
     * Product id of the purchase being launched: the home offer's planId or the tier's product id.
     */
    public String productId;
    /** Price labels by tier. */
    public final EnumMap<TierResolver.Tier, String> formattedPrices = new EnumMap<>(TierResolver.Tier.class);
    /** Play product catalog by tier. */
    public final EnumMap<TierResolver.Tier, PendingResult> offers = new EnumMap<>(TierResolver.Tier.class);
    /** Offer ids by tier. */
    public final EnumMap<TierResolver.Tier, String> offerIds = new EnumMap<>(TierResolver.Tier.class);
    /**
     * Offer used instead of the catalog tier when replacingHomeOffer is set.
     */
    public HomeOfferSpec homeOffer;
    /** Terms of the home offer as shown (Analytics.offerSignature), "" without one. */
    public String accountKey = "";
    /**
     * When true, onPreflightResult skips the catalog terms checks and launches through
     * HomeOfferLauncher; startPreflight sets it to false.
     */
    public boolean replacingHomeOffer;
    /**
     * Passed with a marker string (ABANDONED, PREFLIGHT_FAILED, HANDED_OFF or INVALID_SPEC) at the
     * points where a home-offer replacement stops or hands off.
     */
    public OfferStateStore analyticsTrace;
    /**
     * Both observers use observeForever, which is not bound to a lifecycle, so onCleared has to
     * remove them or they would keep this ViewModel reachable.
     */
    public final SubscriptionObserver productsObserver;
    public final SubscriptionObserver purchasesObserver;

    /**
     * Convenience constructor that also starts a products load right away.
     */
    public SubscriptionViewModel2(Application application) {
        this(application, true);
    }

    /**
     * Every field is set before the EventBus registration and the observeForever calls, because
     * either may call back at once (observeForever delivers a value already present), and the
     * handlers read this state.
     */
    public SubscriptionViewModel2(Application application, boolean loadProducts) {
        super(application);
        // action and fallbackAction both start as NONE, and actionStartedAt starts at -1, so no
        // late event can match a flow.
        SubscriptionRecoveryState.Action none = fallbackAction = SubscriptionRecoveryState.Action.NONE;
        actionStartedAt = -1L;
        linkConflicts = new BitSetDelegate(4);
        feedbackState = new TaggedAdapter(23, false);
        errorState = new TaggedAdapter(23, false);
        // The retry state starts with account -1 and RELOAD until a flow tags it with a real
        // account.
        BitSetDelegate retry = new BitSetDelegate(5);
        retry.setLongValue(-1L);
        retry.setTarget(SubscriptionRecoveryState.Retry.RELOAD);
        retryState = retry;
        restoreAnalytics = new AdCallback2(new TaskQueue(6));
        productsObserver = new SubscriptionObserver(this, 0);
        purchasesObserver = new SubscriptionObserver(this, 1);
        action = none;
        entitlementCache = new TaggedAdapter(23, false);
        restoreTracker = new RestoreTracker();
        restoreRequestId = -1L;
        statusMessage = "";
        pendingPurchaseIds = new HashSet<>();
        purchaseFlow = new AudioPositionTracker();
        reconnectRunner = new RefreshTask(this, 8);
        pendingPageId = "";
        timeoutRunnable = new TaskDispatcher(this, 29);
        billing = PayManager.getInstance(application);
        // Captured before registering so the first checkAccountChange sees no change and does not
        // reset a page that was just built.
        accountId = userSession.currentGeneration();
        EventBus.getDefault().register(this);
        billing.productsSource.observeForever(productsObserver);
        billing.purchases.observeForever(purchasesObserver);
        // Publishes the initial state before any product data exists.
        notifyState();
        if (loadProducts) {
            refreshProducts();
        }
    }

    /** Returns the first valid "halo" entitlement in the list, or null. */
    public static SubscriptionInfo2 findHaloEntitlement(List list, boolean requireFlag) {
        if (list != null) {
            for (SubscriptionInfo2 candidate : (List<SubscriptionInfo2>) list) {
                if (candidate != null && candidate.isActive() && "halo".equals(candidate.productKey)
                        && (!requireFlag || candidate.deviceScoped || candidate.accountScoped)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    // ── Account scope ─────────────────────────────────────────────────────────

    /** Resets all page state when the signed-in account has changed; no-op otherwise. */
    public final void checkAccountChange() {
        long current = accountId;
        AuthManager session = userSession;
        if (current == session.currentGeneration()) {
            return;
        }
        // Recorded before resetFlow, which itself records CANCELLED.
        restoreAnalytics.recordResult(RestorePurchaseAnalytics.Result.ACCOUNT_CHANGED);
        // Runs while accountId still holds the previous account, so cancelPending removes the
        // link-service entries and the billing restore claim registered under that account.
        resetFlow();
        long newAccount = session.currentGeneration();
        accountId = newAccount;
        // Retargets the refresh tracker: the new account, a raised generation and a null
        // lastTimestamp make any refresh result issued for the old account fail to match in
        // onPurchaseResult.
        AudioPositionTracker tracker = purchaseFlow;
        tracker.streamPosition = newAccount;
        tracker.generation += 1L;
        tracker.lastPosition = -1L;
        tracker.lastTimestamp = null;
        AudioTimestampBuffer buffer = (AudioTimestampBuffer) tracker.timestampSource;
        buffer.position = newAccount;
        buffer.lastElapsed = -1L;
        buffer.started = false;
        buffer.finished = false;
        // Clearing the snapshot lets refreshEntitlements dispatch again for the new account.
        entitlementCache.setDelegate(null);
        entitlement = null;
        // The catalog belonged to the previous account's load and is dropped together with the
        // home offer and tier choices.
        formattedPrices.clear();
        offers.clear();
        offerIds.clear();
        pendingAutoRestore = false;
        homeOffer = null;
        pendingPageId = "";
        replacingHomeOffer = false;
        fallbackTier = null;
        upgradeFlag = false;
        // Cleared so refreshProducts can run for the new account; the old load's callback is
        // discarded through the sequence bump below.
        productsLoading = false;
        // Invalidates products callbacks started for the previous account.
        sequence += 1L;
        notifyState();
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public final void onCleared() {
        restoreAnalytics.recordResult(RestorePurchaseAnalytics.Result.PAGE_CLOSED);
        // Set first, so notifyState publishes nothing from here on and isCurrentRequest rejects
        // every callback.
        closed = true;
        entitlementCache.setDelegate(null);
        BitSetDelegate conflicts = linkConflicts;
        // Tagging the conflict map with account -1 means resolveLinkConflict can never match an
        // entry again.
        conflicts.setLongValue(-1L);
        ((LinkedHashMap) conflicts.getTarget()).clear();
        // Any in-flight async callback now sees a stale generation and bails out.
        generation += 1L;
        // Stops a running preflight on its coordinator's handler.
        PreflightEvaluator evaluator = preflightEvaluator;
        if (evaluator != null) {
            evaluator.coordinator.mainHandler.post(new PreflightTask(evaluator, 1));
        }
        Cancellable task = pendingTask;
        if (task != null) {
            task.cancel();
        }
        // Releases any restore still registered with the link service and billing.
        cancelPending();
        billing.productsSource.removeObserver(productsObserver);
        billing.purchases.removeObserver(purchasesObserver);
        // Removing every callback also drops the flow timeout and any pending ProbeTask retries.
        mainHandler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
    }

    // ── Subscription actions ──────────────────────────────────────────────────

    /**
     * Guards every async callback.
     * @return {@code true} only when the ViewModel is active and still belongs
     *         to the account and request the callback was started for
     */
    public final boolean isCurrentRequest(long id) {
        // Example: a callback started when generation was 7 passes while generation is still 7 and
        // fails after any reset raised it to 8. An account change found here triggers a full reset
        // as a side effect.
        if (!closed) {
            if (accountId != userSession.currentGeneration()) {
                checkAccountChange();
                return false;
            }
            if (id == generation) {
                return true;
            }
        }
        return false;
    }

    /** Clears the feedback once the UI has shown it. */
    public final boolean consumeFeedback(FeedbackState feedback) {
        // Compares by identity, so only the exact FeedbackState the UI received is cleared; an
        // older instance, or one from another account, returns false and leaves the state alone.
        checkAccountChange();
        long currentAccount = accountId;
        TaggedAdapter state = feedbackState;
        if (feedback != null && feedback == feedbackFor(currentAccount)) {
            state.setDelegate(null);
            notifyState();
            return true;
        }
        return false;
    }

    /** The feedback shown for this account (FeedbackState keeps the account id in timestamp), or null. */
    public final FeedbackState feedbackFor(long account) {
        // Returns null when the stored feedback was created for a different account, so stale
        // feedback never blocks the new account.
        FeedbackState feedback = (FeedbackState) feedbackState.getDelegate();
        return feedback != null && feedback.timestamp == account ? feedback : null;
    }

    /**
     * Called at the end of setFailure, after the action is back to NONE; when all conditions hold
     * it only rebuilds the catalog from billing's loaded products.
     */
    public final boolean tryAutoRestore() {
        if (pendingAutoRestore && action == SubscriptionRecoveryState.Action.NONE && !productsLoading
                && billing.productDetails.getValue() != null) {
            loadOffers();
            return true;
        }
        return false;
    }

    // ── Action state reset and operation tokens ────────────────────────────────

    /** Switches the UI into the given action state and starts the flow timeout. */
    public final void beginFlow(SubscriptionRecoveryState.Action next, int message) {
        // Releases the previous restore registration while restoreRequestId still holds the old
        // id, before the RESTORE branch below allocates a new one.
        cancelPending();
        Cancellable task = pendingTask;
        if (task != null) {
            task.cancel();
            pendingTask = null;
        }
        // Raising the generation invalidates every callback captured by the previous flow.
        generation += 1L;
        AuthManager session = userSession;
        // Reads the account directly without a reset; callers run checkAccountChange first.
        long currentAccount = accountId = session.currentGeneration();
        BitSetDelegate retry = retryState;
        retry.setLongValue(currentAccount);
        retry.setTarget(SubscriptionRecoveryState.Retry.RELOAD);
        fallbackTier = null;
        purchasedProductIds.clear();
        linkedProductIds.clear();
        verifiedProductIds.clear();
        fallbackAction = SubscriptionRecoveryState.Action.NONE;
        actionStartedAt = -1L;
        // Tags the conflict map with the current account so onLinkConflict may record owners
        // during this flow.
        BitSetDelegate conflicts = linkConflicts;
        conflicts.setLongValue(accountId);
        ((LinkedHashMap) conflicts.getTarget()).clear();
        reloadPending = false;
        feedbackState.setDelegate(null);
        errorState.setDelegate(null);
        preflightCheck = null;
        action = next;
        // A restore gets a new request id from the global RestoreTracker counter; restoreRequestId
        // keeps a copy that startRestore hands to billing and the matching handlers compare
        // against.
        if (next == SubscriptionRecoveryState.Action.RESTORE) {
            session.isLoggedIn();
            long restoreAccount = accountId;
            RestoreTracker tracker = restoreTracker;
            tracker.active = true;
            tracker.accountId = restoreAccount;
            tracker.requestId = RestoreTracker.counter.incrementAndGet();
            tracker.tokens.clear();
            tracker.events.clear();
            restoreRequestId = tracker.requestId;
        }
        errorShown = false;
        // message is a string resource id shown as the status while the flow runs.
        statusMessage = getApplication().getString(message);
        Handler handler = mainHandler;
        Runnable timeout = timeoutRunnable;
        handler.removeCallbacks(timeout);
        // The flow must still expire if preflight/Play callbacks never return.
        handler.postDelayed(timeout, 120000L);
        notifyState();
    }

    /** Cancels the current flow for navigation/lifecycle events. */
    public final void resetFlow() {
        // Marks a home-offer replacement as abandoned, if one is being traced.
        OfferStateStore trace = analyticsTrace;
        if (trace != null) {
            com.bumptech.glide.d_2.z(trace, "ABANDONED");
        }
        // Clearing the fallback stops late link or verification events from completing the
        // abandoned flow.
        SubscriptionRecoveryState.Action none = fallbackAction = SubscriptionRecoveryState.Action.NONE;
        actionStartedAt = -1L;
        verifiedProductIds.clear();
        restoreAnalytics.recordResult(RestorePurchaseAnalytics.Result.CANCELLED);
        Cancellable task = pendingTask;
        if (task != null) {
            task.cancel();
            pendingTask = null;
        }
        PreflightEvaluator evaluator = preflightEvaluator;
        if (evaluator != null) {
            evaluator.coordinator.mainHandler.post(new PreflightTask(evaluator, 1));
        }
        preflightEvaluator = null;
        preflightCheck = null;
        // Releases the restore registration before the action drops to NONE.
        cancelPending();
        action = none;
        BitSetDelegate retry = retryState;
        retry.setLongValue(accountId);
        retry.setTarget(SubscriptionRecoveryState.Retry.RELOAD);
        // Invalidates the callbacks of the cancelled flow.
        generation += 1L;
        BitSetDelegate conflicts = linkConflicts;
        // With account -1 the conflict map rejects new entries until the next beginFlow tags it
        // again.
        conflicts.setLongValue(-1L);
        ((LinkedHashMap) conflicts.getTarget()).clear();
        reloadPending = false;
        feedbackState.setDelegate(null);
        errorState.setDelegate(null);
        mainHandler.removeCallbacks(timeoutRunnable);
        statusMessage = "";
        errorShown = false;
        notifyState();
    }

    /** Releases the pending restore request in the link service, the billing session and the page tracker. */
    public final void cancelPending() {
        // Only a positive restore id has anything registered. Link-service token entries for this
        // account and id are removed, and billing's restore claim is released only when billing
        // still holds this same request for this same account, so a newer restore is left
        // untouched.
        long restoreId = restoreRequestId;
        if (restoreId > 0L) {
            long currentAccount = accountId;
            PayManager manager = billing;
            TokenStateStore store = PurchaseLinkService.getInstance().tokenStates;
            if (restoreId > 0L) {
                ((ConcurrentHashMap) store.entries).forEach(new EntryRemover(store, currentAccount, restoreId));
            }
            if (restoreId > 0L && restoreId == manager.restoreRequestId && currentAccount == manager.restoreAccountId) {
                // Advances restoreAttempt, the counter startRestore hands to its timeout and
                // connect callback.
                manager.restoreAttempt++;
                manager.restoring = false;
                manager.restoreRequestId = -1L;
            }
        }
        // The local tracker is always cleared, even when no restore id was registered.
        RestoreTracker tracker = restoreTracker;
        tracker.active = false;
        tracker.tokens.clear();
        tracker.events.clear();
        restoreRequestId = -1L;
    }

    // ── Purchase/restore operations ───────────────────────────────────────────

    /** Starts the eligibility check that precedes a purchase of the given tier. */
    public final void startPreflight(TierResolver.Tier tier) {
        // A preflight starts only with no action running, no load in progress, no pending
        // feedback, valid plan ids, and both an offer and an offer id loaded for the tier.
        checkAccountChange();
        if (action == SubscriptionRecoveryState.Action.NONE && !productsLoading
                && feedbackFor(accountId) == null && AppUtils.areAllPlanIdsValid()
                && offers.containsKey(tier) && offerIds.containsKey(tier)) {
            // A catalog purchase, so onPreflightResult runs the terms checks instead of the
            // home-offer path.
            replacingHomeOffer = false;
            beginFlow(SubscriptionRecoveryState.Action.CHECKING, R.string.pay_checking_subscription);
            // Read after beginFlow raised the generation, so the PendingOperation callback is
            // valid only for this flow.
            long id = generation;
            PreflightCoordinator coordinator = PreflightCoordinator.getInstance(getApplication());
            String planId = TierResolver.productIdOf(tier, true);
            PendingOperation callback = new PendingOperation(this, id, 1);
            PreflightEvaluator evaluator = new PreflightEvaluator(coordinator,
                    PreflightCoordinator.nextId.incrementAndGet(), planId, tier,
                    PurchasePreflightCoordinator.ReplacementCapability.LEGACY_TO_LEGACY, callback);
            // The evaluator starts on the coordinator's handler and is kept so reset, failure and
            // close can stop it.
            coordinator.mainHandler.post(new PreflightTask(evaluator, 0));
            preflightEvaluator = evaluator;
        }
    }

    /** Shows success feedback and refreshes entitlements. */
    public final void onPurchaseSucceeded() {
        // tryFinishWithVerified restores the action before calling this method, so a restore
        // finished through the fallback still counts as RESTORE here.
        boolean restoring = action == SubscriptionRecoveryState.Action.RESTORE;
        if (restoring) {
            restoreAnalytics.recordResult(RestorePurchaseAnalytics.Result.SUCCESS);
        }
        // Forces a VPN grant refresh and clears the default TimedCache so later checks re-read
        // state after the purchase.
        VpnAccessGrantManager.INSTANCE.forceGrantRefresh();
        TimedCache.DEFAULT.clear();
        SubscriptionFeedbackState.Kind kind = restoring ? SubscriptionFeedbackState.Kind.RESTORE_SUCCESS
                : SubscriptionFeedbackState.Kind.PURCHASE_SUCCESS;
        boolean loggedIn = userSession.isLoggedIn();
        // Feedback is stamped with the account; until consumeFeedback clears it, new actions stay
        // blocked.
        feedbackState.setDelegate(new FeedbackState(kind, "", loggedIn, accountId));
        // Ends the flow through setFailure with showStatus false: the success text becomes
        // statusMessage, no error is stored and the retry becomes RELOAD.
        showStringError(restoring ? R.string.pay_restore_purchase_success
                : R.string.pay_purchase_success, false);
        // The action is NONE by now, so unless sessionKicked is set this only records
        // reloadScheduled.
        refresh(true);
    }

    /** Applies an entitlement refresh result if it answers the request still awaited. */
    public final void onPurchaseResult(ServerClock sample) {
        // Only the sample that updatePosition last issued is accepted; clearing lastTimestamp
        // makes a duplicate delivery of the same sample fail the identity check.
        AudioPositionTracker tracker = purchaseFlow;
        boolean update;
        if (sample != tracker.lastTimestamp) {
            update = false;
        } else {
            tracker.lastTimestamp = null;
            update = ((AudioTimestampBuffer) tracker.timestampSource).applySample(sample.sampleTime);
        }
        // A forced refresh follows only when applySample reports that the buffer was updated.
        if (update) {
            refresh(true);
        }
    }

    // ── Matching, verification, and error presentation ──────────────────────

    /**
     * Completes a purchase or restore flow once one product has been purchased,
     * linked and verified.
     */
    public final boolean tryFinishWithVerified() {
        // Passing the current generation means only a closed page or an account change can fail
        // this check. When the flow has ended, fallbackAction stands in for the action. Example:
        // purchased {A}, linked {A} and verified {} returns false; once A is verified it returns
        // true, and the flow's action is restored before the success path runs.
        if (isCurrentRequest(generation)) {
            SubscriptionRecoveryState.Action scope = action;
            SubscriptionRecoveryState.Action none = SubscriptionRecoveryState.Action.NONE;
            if (scope == none) {
                scope = fallbackAction;
            }
            if (scope == SubscriptionRecoveryState.Action.PURCHASE || scope == SubscriptionRecoveryState.Action.RESTORE) {
                // HashSet order decides which product is checked first, but any product found in
                // all three sets finishes the flow.
                for (String product : purchasedProductIds) {
                    if (product != null && !product.isEmpty() && linkedProductIds.contains(product)
                            && verifiedProductIds.contains(product)) {
                        action = scope;
                        fallbackAction = none;
                        onPurchaseSucceeded();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Re-reads the account or device inventory to confirm the purchase. */
    public final void verifyPurchase(int attempt, long requestId) {
        // Runs only for the current request while a flow is live and not yet finished; a signed-in
        // user re-fetches the account's user info, otherwise the device subscription cache is
        // queried. Both callbacks carry requestId and attempt.
        if (isCurrentRequest(requestId) && action != SubscriptionRecoveryState.Action.NONE && !tryFinishWithVerified()) {
            // Both stages are recorded in this order for restores.
            if (action == SubscriptionRecoveryState.Action.RESTORE) {
                AdCallback2 analytics = restoreAnalytics;
                analytics.setStage(RestorePurchaseAnalytics.Stage.LINKED);
                analytics.setStage(RestorePurchaseAnalytics.Stage.VERIFYING);
            }
            AuthManager session = userSession;
            if (session.isLoggedIn()) {
                session.fetchUserInfo(new SubscriptionLoadCallback(this, requestId, attempt));
                return;
            }
            SubscriptionCache.getInstance().enqueueListener(new SubscriptionLoadCallback(this, requestId, attempt));
        }
    }

    /** Shows an ownership conflict recorded for the product, if any. */
    public final boolean resolveLinkConflict(String pid) {
        // Only conflicts recorded under the current account count, and the entry is removed so
        // each conflict is shown once.
        long currentAccount = accountId;
        BitSetDelegate conflicts = linkConflicts;
        KeyHolder existing;
        if (currentAccount == conflicts.getLongValue()) {
            existing = (KeyHolder) ((LinkedHashMap) conflicts.getTarget()).remove(pid);
        } else {
            existing = null;
        }
        if (existing == null) {
            return false;
        }
        restoreAnalytics.recordResult(RestorePurchaseAnalytics.Result.OWNERSHIP_CONFLICT);
        // Masks the owner key; an empty result falls back to the generic conflict text.
        String owner = EmailMasker.maskEmail(existing.key);
        String msg = owner.isEmpty() ? getApplication().getString(R.string.link_conflict_body)
                : getApplication().getString(R.string.link_conflict_body_with_owner, owner);
        boolean loggedIn = userSession.isLoggedIn();
        feedbackState.setDelegate(new FeedbackState(SubscriptionFeedbackState.Kind.OWNERSHIP_CONFLICT,
                msg, loggedIn, accountId));
        // msg is never empty here, so setFailure shows it as an OPERATION_FAILED error, which ends
        // the flow without keeping a fallback.
        showError(R.string.link_conflict_body, msg);
        return true;
    }

    /** Sets an error; an empty {@code msg} falls back to the given resource. */
    public final void showError(int resId, String msg) {
        // A null or empty msg uses the resource text; the failure is always shown as an error.
        setFailure(msg == null || msg.isEmpty() ? getApplication().getString(resId) : msg, true,
                SubscriptionRecoveryState.Failure.OPERATION_FAILED);
    }

    // ── EventBus handlers ────────────────────────────────────────────────────

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceInventory(Flag event) {
        // Signed-in users get a forced refresh; otherwise the entitlement is taken from the device
        // subscription cache, requiring a device- or account-scoped halo entry.
        if (!closed && event.enabled) {
            checkAccountChange();
            if (userSession.isLoggedIn()) {
                refresh(true);
                return;
            }
            entitlement = findHaloEntitlement(SubscriptionCache.getInstance().getSubscriptions(), true);
            notifyState();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEntitlementsChanged(EntitlementsChanged event) {
        // Dispatches the link-service refresh for the account, then forces an entitlement refresh.
        checkAccountChange();
        refreshEntitlements();
        refresh(true);
    }

    /** Records the owner reported for a product and shows it if that product was purchased in this flow. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLinkConflict(LinkConflict evt) {
        // Requires an open page, the same account and a live PURCHASE or RESTORE action; the
        // fallback does not count here. A restore also needs restoreTracker to match the event's
        // account and generation, and a purchase accepts only an event generation of 0 or less.
        if (isCurrentRequest(generation)) {
            long eventAccount = evt.accountId;
            long eventGeneration = evt.generation;
            String pid = evt.productId;
            if (eventAccount == accountId) {
                SubscriptionRecoveryState.Action current = action;
                SubscriptionRecoveryState.Action purchase = SubscriptionRecoveryState.Action.PURCHASE;
                SubscriptionRecoveryState.Action restore = SubscriptionRecoveryState.Action.RESTORE;
                if ((current == purchase || current == restore)
                        && (current == restore ? restoreTracker.matches(eventAccount, eventGeneration)
                        : eventGeneration <= 0L)) {
                    long conflictAccount = evt.accountId;
                    String ownerName = evt.ownerName;
                    BitSetDelegate conflicts = linkConflicts;
                    LinkedHashMap<String, KeyHolder> entries = (LinkedHashMap<String, KeyHolder>) conflicts.getTarget();
                    // Recorded only when beginFlow has tagged the map with this account and the
                    // product id is non-empty.
                    if (conflictAccount == conflicts.getLongValue() && pid != null && !pid.isEmpty()) {
                        // Bounded: evict the oldest entry before adding a new one.
                        if (!entries.containsKey(pid) && entries.size() >= 64) {
                            entries.remove(entries.keySet().iterator().next());
                        }
                        entries.put(pid, new KeyHolder(ownerName));
                    }
                    // When the purchase has already arrived, the conflict is shown now; otherwise
                    // onPayData shows it once the product is purchased.
                    if (purchasedProductIds.contains(pid)) {
                        resolveLinkConflict(pid);
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLinkSucceeded(LinkSucceeded evt) {
        // Needs a live or fallback PURCHASE and a result of 0 or less. Because add returns false
        // for a duplicate, a repeated event does nothing; when the flow is not yet finished and
        // the product was already purchased, verification starts once.
        if (isCurrentRequest(generation)) {
            long eventAccount = evt.accountId;
            String pid = evt.productId;
            if (eventAccount == accountId) {
                SubscriptionRecoveryState.Action purchase = SubscriptionRecoveryState.Action.PURCHASE;
                if ((action == purchase || fallbackAction == purchase) && evt.result <= 0L
                        && linkedProductIds.add(pid) && !tryFinishWithVerified()
                        && purchasedProductIds.contains(pid)) {
                    retryVerification(generation);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPayData(CacheRecord evt) {
        // The event must be pinned, carry a name and have expiresAt equal to accountId.
        if (isCurrentRequest(generation) && evt != null && evt.pinned && evt.name != null && evt.expiresAt == accountId) {
            SubscriptionRecoveryState.Action purchase = SubscriptionRecoveryState.Action.PURCHASE;
            if ((action == purchase || fallbackAction == purchase) && !evt.hidden) {
                boolean hasFreshPurchaseToken = hasPurchaseToken;
                long currentPurchaseStartedAt = purchaseStartedAt;
                String purchaseTag = evt.tag;
                long eventTimestampMs = evt.updatedAt;
                // The tag must be a pending purchase id and the count exactly 1. Without a
                // purchase token the event may be at most 5 s older than the launch: a launch at
                // 100000 ms accepts updatedAt 96000 and rejects 94000.
                if (purchaseTag != null && !purchaseTag.isEmpty() && pendingPurchaseIds.contains(purchaseTag)
                        && (hasFreshPurchaseToken || eventTimestampMs >= currentPurchaseStartedAt - 5000L)
                        && evt.count == 1) {
                    SubscriptionRecoveryState.Action none = SubscriptionRecoveryState.Action.NONE;
                    // The flow had ended with a PURCHASE fallback; the purchase revives it with a
                    // fresh 120 s timeout and a cleared error. The generation was not changed, so
                    // the flow's callbacks stay valid.
                    if (action == none) {
                        action = purchase;
                        fallbackAction = none;
                        actionStartedAt = -1L;
                        errorShown = false;
                        errorState.setDelegate(null);
                        Handler handler = mainHandler;
                        Runnable timeout = timeoutRunnable;
                        handler.removeCallbacks(timeout);
                        handler.postDelayed(timeout, 120000L);
                    }
                    purchasedProductIds.add(evt.name);
                    // A recorded owner conflict ends the flow with the conflict message instead of
                    // processing the purchase.
                    if (!resolveLinkConflict(evt.name)) {
                        statusMessage = getApplication().getString(R.string.pay_processing_purchase);
                        notifyState();
                        if (!tryFinishWithVerified() && linkedProductIds.contains(evt.name)) {
                            retryVerification(generation);
                        }
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRestoreLinkSucceeded(RestoreLinkSucceeded event) {
        // A live restore matches against restoreRequestId; a fallback restore uses
        // actionStartedAt, which setFailure filled with the restore id before cancelPending reset
        // restoreRequestId to -1. The event's sign-in state must equal the current one, and a
        // duplicate product does nothing because add returns false.
        if (isCurrentRequest(generation)) {
            SubscriptionRecoveryState.Action current = action;
            SubscriptionRecoveryState.Action restore = SubscriptionRecoveryState.Action.RESTORE;
            if (current == restore || fallbackAction == restore) {
                long linkedAt = event.linkedAt;
                String product = event.productId;
                if (RestoreTracker.matchesRequest(linkedAt, accountId, event.token, true,
                        current == restore ? restoreRequestId : actionStartedAt)
                        && event.signedIn == userSession.isLoggedIn() && linkedProductIds.add(product)
                        && !tryFinishWithVerified() && purchasedProductIds.contains(product)) {
                    retryVerification(generation);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionKicked(SessionKicked evt) {
        // Forces a refresh only while sessionKicked is set.
        checkAccountChange();
        if (sessionKicked) {
            refresh(true);
        }
    }

    /** Only verified events for the current account may mark a product as verified. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVerifiedEntitlements(VerifiedEntitlementsEvent evt) {
        // Only verified events whose timestamp belongs to the current account generation are
        // considered, and only while the page is open.
        if (evt != null && !closed && evt.verified
                && TimeUtils.isSameGeneration(evt.timestampMs, AuthManager.getInstance().currentGeneration())) {
            checkAccountChange();
            SubscriptionRecoveryState.Action current = action;
            SubscriptionRecoveryState.Action scope;
            if (current == SubscriptionRecoveryState.Action.NONE) {
                scope = fallbackAction;
            } else {
                scope = current;
            }
            SubscriptionRecoveryState.Action purchase = SubscriptionRecoveryState.Action.PURCHASE;
            SubscriptionRecoveryState.Action restore = SubscriptionRecoveryState.Action.RESTORE;
            if (scope == purchase || scope == restore) {
                // The choice depends on the live action, not the scope: a fallback restore uses
                // actionStartedAt, and purchase flows pass -1 because every path that starts or
                // ends a purchase sets actionStartedAt to -1.
                long requestSequence = current == restore ? restoreRequestId : actionStartedAt;
                // Whether the event belongs to this request is decided by
                // RestoreTracker.matchesRequest, with the restore flag taken from the scope.
                if (RestoreTracker.matchesRequest(evt.timestampMs, accountId, evt.sourceId,
                        scope == restore, requestSequence)) {
                    verifiedProductIds.add(evt.productId);
                    tryFinishWithVerified();
                }
            }
        }
    }

    // ── Subscription state projection ────────────────────────────────────────

    public final void showStringError(int resId, boolean transientError) {
        // transientError is passed on as showStatus, so true marks an error that keeps a retry
        // offer and false just ends the flow.
        setFailure(getApplication().getString(resId), transientError, SubscriptionRecoveryState.Failure.OPERATION_FAILED);
    }

    /** Ends the current flow with the given message; {@code showStatus} marks it as an error. */
    public final void setFailure(String resolvedMsg, boolean showStatus,
            SubscriptionRecoveryState.Failure failure) {
        // Marks a home-offer replacement that failed during the preflight check.
        if (showStatus && replacingHomeOffer && action == SubscriptionRecoveryState.Action.CHECKING) {
            OfferStateStore trace = analyticsTrace;
            if (trace != null) {
                com.bumptech.glide.d_2.z(trace, "PREFLIGHT_FAILED");
            }
        }
        SubscriptionRecoveryState.Action restore = SubscriptionRecoveryState.Action.RESTORE;
        // An error is stored when shown as one, or always during a restore; an empty message
        // stores null and so clears the error.
        if (showStatus || action == restore) {
            long currentAccount = accountId;
            BitSetDelegate error;
            if (resolvedMsg != null && !resolvedMsg.isEmpty()) {
                error = new BitSetDelegate(resolvedMsg, currentAccount, 6);
            } else {
                error = null;
            }
            errorState.setDelegate(error);
        }
        SubscriptionRecoveryState.Retry reload = SubscriptionRecoveryState.Retry.RELOAD;
        SubscriptionRecoveryState.Action purchase = SubscriptionRecoveryState.Action.PURCHASE;
        BitSetDelegate retry = retryState;
        // A failed PURCHASE or RESTORE shown as an error offers RESTORE as the retry; every other
        // case offers RELOAD.
        if (showStatus) {
            SubscriptionRecoveryState.Action current = action;
            retry.setLongValue(accountId);
            retry.setTarget(current == purchase || current == restore ? SubscriptionRecoveryState.Retry.RESTORE : reload);
        } else {
            retry.setLongValue(accountId);
            retry.setTarget(reload);
        }
        SubscriptionRecoveryState.Action none = SubscriptionRecoveryState.Action.NONE;
        SubscriptionRecoveryState.Action nextScope;
        // Examples: RESTORE with ENTITLEMENTS_NOT_ACTIVE keeps RESTORE as fallback, PURCHASE with
        // PURCHASE_UNCONFIRMED keeps PURCHASE, RESTORE with PURCHASE_UNCONFIRMED drops to NONE,
        // and a CHECKING failure always drops to NONE.
        if (showStatus) {
            nextScope = action;
            // Only failures that late events may still resolve keep the flow as fallback.
            if ((nextScope != purchase || failure != SubscriptionRecoveryState.Failure.PURCHASE_UNCONFIRMED)
                    && (nextScope != purchase && nextScope != restore
                    || failure != SubscriptionRecoveryState.Failure.ENTITLEMENTS_NOT_ACTIVE
                    && failure != SubscriptionRecoveryState.Failure.LINK_TIMEOUT)) {
                nextScope = none;
            }
        } else {
            nextScope = none;
        }
        fallbackAction = nextScope;
        // Keeps the restore id for fallback matching, because cancelPending below resets
        // restoreRequestId to -1.
        actionStartedAt = nextScope == restore ? restoreRequestId : -1L;
        // A failure shown as an error records FAILED; anything else records CANCELLED.
        RestorePurchaseAnalytics.Result outcome = showStatus ? RestorePurchaseAnalytics.Result.FAILED
                : RestorePurchaseAnalytics.Result.CANCELLED;
        restoreAnalytics.recordResult(outcome);
        // The teardown below matches resetFlow: it cancels the launcher, stops the preflight,
        // removes the timeout, releases the restore and raises the generation.
        Cancellable task = pendingTask;
        if (task != null) {
            task.cancel();
            pendingTask = null;
        }
        PreflightEvaluator evaluator = preflightEvaluator;
        if (evaluator != null) {
            evaluator.coordinator.mainHandler.post(new PreflightTask(evaluator, 1));
        }
        preflightEvaluator = null;
        preflightCheck = null;
        mainHandler.removeCallbacks(timeoutRunnable);
        cancelPending();
        action = none;
        generation += 1L;
        BitSetDelegate conflicts = linkConflicts;
        conflicts.setLongValue(-1L);
        ((LinkedHashMap) conflicts.getTarget()).clear();
        reloadPending = false;
        // A failure without showStatus, such as a success message, leaves errorShown false.
        errorShown = showStatus;
        statusMessage = resolvedMsg;
        // Runs after the action is NONE, so an auto restore that waited for the flow to end can
        // proceed.
        tryAutoRestore();
        notifyState();
    }

    /** Maps a timeout failure to its message; other failures are ignored. */
    public final void showFailureMessage(SubscriptionRecoveryState.Failure reason) {
        // Chooses by the Failure enum's declaration order; ordinal 0 and anything past 5 return
        // without ending the flow, so reordering that enum changes which message is shown.
        int resId;
        switch (reason.ordinal()) {
            case 1:
                resId = R.string.pay_subscription_check_timeout;
                break;
            case 2:
                resId = R.string.pay_purchase_confirmation_timeout;
                break;
            case 3:
                resId = R.string.pay_restore_query_timeout;
                break;
            case 4:
                resId = R.string.pay_purchase_sync_timeout;
                break;
            case 5:
                resId = R.string.pay_restore_entitlements_not_active;
                break;
            default:
                return;
        }
        setFailure(getApplication().getString(resId), true, reason);
    }

    // ── Preflight and purchase dispatch ─────────────────────────────────────

    /**
     * Called with the preflight result. Launches the purchase when the result is
     * still fresh, belongs to the current identity and the offer terms are unchanged.
     */
    public final void onPreflightResult(AppCompatActivity activity, PreflightResult result,
            boolean replacementConsent) {
        // Ignored unless the page is still CHECKING and this is the exact result the preflight
        // stored.
        if (action == SubscriptionRecoveryState.Action.CHECKING && preflightCheck == result) {
            AuthManager session = AuthManager.getInstance();
            long currentAccount = session.currentGeneration();
            long resultAccount = result.userId;
            boolean tokenPresent = false;
            // The result must come from the same account generation and the same sign-in state as
            // now.
            boolean sameIdentity = currentAccount == resultAccount && session.isLoggedIn() == result.signedIn;
            PurchasePreflightPolicy.Decision decision = result.decision;
            String purchaseToken = result.purchaseToken;
            TierResolver.Tier tier = result.tier;
            if (sameIdentity) {
                // Measured on elapsedRealtime: a result stamped 10000 is accepted until 70000 and
                // rejected at 75000 with age 65000; a negative age is also rejected.
                long age = SystemClock.elapsedRealtime() - result.timestamp;
                if (age >= 0L && age <= 60000L) {
                    PurchasePreflightPolicy.Decision allow = PurchasePreflightPolicy.Decision.ALLOW;
                    // ALLOW proceeds on its own; CONFIRM_OTHER_OWNER and CONFIRM_ANONYMOUS proceed
                    // only with the user's replacement consent.
                    if ((decision == allow || replacementConsent
                            && (decision == PurchasePreflightPolicy.Decision.CONFIRM_OTHER_OWNER
                            || decision == PurchasePreflightPolicy.Decision.CONFIRM_ANONYMOUS))
                            && AppUtils.areAllPlanIdsValid()) {
                        PayManager manager = billing;
                        // For catalog purchases, the offer and token seen at load time are
                        // compared with billing's current offer; any difference stops with the
                        // terms-changed error instead of charging changed terms.
                        if (!replacingHomeOffer) {
                            PendingResult current = offers.get(tier);
                            PendingResult pending = manager.pendingFor(tier);
                            if (current == null || pending == null
                                    || !new AppRuntimeHelper(current.key, purchaseToken, current.result, 17)
                                    .isSameConfig(pending.key,
                                            manager.priceFor(TierResolver.productIdOf(tier, true), tier), pending.result)) {
                                showStringError(R.string.pay_purchase_terms_changed, true);
                                return;
                            }
                        }
                        // The result's purchaseToken must also equal what billing.priceFor returns
                        // for the tier's product.
                        if (!replacingHomeOffer
                                && !Objects.equals(purchaseToken, manager.priceFor(TierResolver.productIdOf(tier, true), tier))) {
                            showStringError(R.string.pay_subscription_check_failed, true);
                            return;
                        }
                        String tokenToReplace = null;
                        preflightCheck = null;
                        // The action moves to PURCHASE without raising the generation, so
                        // callbacks captured for this flow stay valid.
                        action = SubscriptionRecoveryState.Action.PURCHASE;
                        HomeOfferSpec offer;
                        String nextProductId;
                        if (replacingHomeOffer && (offer = homeOffer) != null) {
                            nextProductId = offer.planId;
                        } else {
                            nextProductId = TierResolver.productIdOf(tier, true);
                        }
                        productId = nextProductId;
                        // Only these ids let a later onPayData event count as this purchase.
                        HashSet<String> ids = pendingPurchaseIds;
                        ids.clear();
                        ids.add(productId);
                        // A home-offer replacement uses the primary Play purchase's token only
                        // when the offer's replacement policy is not NONE; otherwise the token is
                        // null.
                        if (replacingHomeOffer) {
                            HomeOfferSpec spec = homeOffer;
                            if (spec != null && spec.replacementPolicy() != HomeOfferPurchaseSpec.ReplacementPolicy.NONE) {
                                Purchase purchase = PayManager.findPrimaryPurchase((List) manager.purchases.getValue());
                                if (purchase != null) {
                                    tokenToReplace = purchase.getPurchaseToken();
                                }
                            }
                            purchaseToken = tokenToReplace;
                        }
                        if (purchaseToken != null && !purchaseToken.isEmpty()) {
                            tokenPresent = true;
                        }
                        hasPurchaseToken = tokenPresent;
                        // Products sharing the replaced Play token also count as this purchase.
                        if (tokenPresent) {
                            List currentPurchases = (List) manager.purchases.getValue();
                            if (currentPurchases != null) {
                                for (Purchase purchase : (List<Purchase>) currentPurchases) {
                                    if (purchaseToken.equals(purchase.getPurchaseToken())) {
                                        ids.addAll(purchase.getProducts());
                                    }
                                }
                            }
                        }
                        // Wall-clock launch time for onPayData's 5 s window.
                        purchaseStartedAt = System.currentTimeMillis();
                        statusMessage = getApplication().getString(R.string.pay_processing_purchase);
                        Handler handler = mainHandler;
                        Runnable timeout = timeoutRunnable;
                        handler.removeCallbacks(timeout);
                        handler.postDelayed(timeout, 120000L);
                        long id = generation;
                        notifyState();
                        // The home-offer launch proceeds only on a plain ALLOW; a consent decision
                        // here ends as INVALID_SPEC with a check-failed error.
                        if (replacingHomeOffer) {
                            HomeOfferSpec spec = homeOffer;
                            if (spec != null && decision == allow) {
                                OfferStateStore trace = analyticsTrace;
                                if (trace != null) {
                                    com.bumptech.glide.d_2.z(trace, "HANDED_OFF");
                                }
                                EligibilityCheck check = new EligibilityCheck(this, id, spec);
                                PendingOperation callback = new PendingOperation(this, id, 2);
                                HomeOfferLauncher launcher = new HomeOfferLauncher(manager, activity, spec, result,
                                        check, callback);
                                manager.mainHandler.post(new SwitchRunnable(22, manager, launcher));
                                // Stored so reset, failure or close can cancel the launch.
                                pendingTask = launcher;
                                return;
                            }
                            OfferStateStore trace = analyticsTrace;
                            if (trace != null) {
                                com.bumptech.glide.d_2.z(trace, "INVALID_SPEC");
                            }
                            showStringError(R.string.pay_subscription_check_failed, true);
                            return;
                        }
                        // Catalog launch with the result's tier, token and the offer id and
                        // pricing loaded for it; the callback carries the flow's generation.
                        TierResolver.Tier launchTier = result.tier;
                        String offerId = offerIds.get(launchTier);
                        String launchToken = result.purchaseToken;
                        ItemList pricing = offers.get(tier).result;
                        PendingOperation callback = new PendingOperation(this, id, 3);
                        billing.startPurchase(activity, launchTier, offerId, launchToken, pricing, callback);
                        return;
                    }
                }
            }
            // Reached when the identity, age or decision checks fail.
            showStringError(R.string.pay_subscription_check_failed, true);
        }
    }

    // ── Product catalog ─────────────────────────────────────────────────────

    /** Requests the home-screen offer once per page. */
    public final void loadHomeOffer(boolean homeScreen) {
        // The callback carries the account and generation of the request so a late answer can be
        // matched.
        if (!homeOfferLoading && AppUtils.areAllPlanIdsValid()) {
            homeOfferLoading = true;
            productsLoadingForced = homeScreen;
            long id = accountId;
            long requestId = generation;
            HomeOfferRepository.getInstance().request(new PurchaseQueryCallback(this, id, requestId, homeScreen));
        }
    }

    /** Applies the pending tier result and reloads products. */
    public final void applyTierResult(boolean allowUpgradeFallback) {
        // The pending values are read and cleared before the account check. Example: pendingTier
        // YEAR, tierFlag false, allowed and signed in gives upgradeFlag false and fallbackTier
        // YEAR; tierFlag true gives upgradeFlag true and fallbackTier null; signed out clears
        // both.
        TierResolver.Tier pending = pendingTier;
        boolean flag = tierFlag;
        pendingTier = null;
        tierFlag = false;
        checkAccountChange();
        boolean loggedIn = allowUpgradeFallback && userSession.isLoggedIn();
        upgradeFlag = loggedIn && flag;
        fallbackTier = !loggedIn || flag ? null : pending;
        refreshProducts();
    }

    /**
     * Does nothing after onCleared, so a closed page never publishes.
     */
    public final void notifyState() {
        if (!closed) {
            stateLiveData.setValue(new SubscriptionState(this));
        }
    }

    /** Builds the page catalog from the products loaded by billing. */
    public final void loadOffers() {
        // Tiers without a pending offer in billing are left out, and startPreflight refuses any
        // tier missing from offers or offerIds.
        formattedPrices.clear();
        offers.clear();
        offerIds.clear();
        for (TierResolver.Tier tier : TierResolver.Tier.values()) {
            PendingResult pending = billing.pendingFor(tier);
            if (pending != null) {
                offers.put(tier, pending);
                formattedPrices.put(tier, Analytics.formatPrice(getApplication(), pending.result));
                offerIds.put(tier, pending.key);
            }
        }
        pendingAutoRestore = false;
    }

    /** Reloads the product catalog when no action is running. */
    public final void refreshProducts() {
        // Refused while a flow runs, a load is in progress or feedback is pending.
        checkAccountChange();
        if (action == SubscriptionRecoveryState.Action.NONE && !productsLoading
                && feedbackFor(accountId) == null) {
            // Not forced, so the cached entitlement may be used.
            refresh(false);
            boolean configured = AppUtils.areAllPlanIdsValid();
            // Without valid plan ids the page shows the not-configured text and an empty catalog
            // and loads nothing.
            if (!configured) {
                statusMessage = getApplication().getString(R.string.subscription_not_configured);
                errorShown = false;
                formattedPrices.clear();
                offers.clear();
                offerIds.clear();
                notifyState();
                return;
            }
            productsLoading = true;
            offers.clear();
            offerIds.clear();
            // Server price labels fill in while the Play catalog loads.
            buildPriceLabels();
            errorShown = false;
            statusMessage = getApplication().getString(R.string.pay_loading_products);
            // The new sequence and the account go into the callback; an account change raises
            // sequence again, so a late result for the old load can be discarded.
            long requestId = sequence += 1L;
            long loadAccountId = accountId;
            notifyState();
            PayManager manager = billing;
            // When billing reports status code 102, its connect attempt is cancelled before the
            // load starts.
            if (manager.statusCode == 102) {
                manager.cancelConnect();
            }
            manager.loadProducts(true, new ProductsCallback(this, requestId, loadAccountId));
        }
    }

    /** Starts a restore: reconnects billing and queries purchases with a 30 s timeout. */
    public final void startRestore() {
        // The same guards as a products load; beginFlow(RESTORE) allocates the restore request id
        // used below.
        checkAccountChange();
        if (action == SubscriptionRecoveryState.Action.NONE && !productsLoading
                && feedbackFor(accountId) == null) {
            beginFlow(SubscriptionRecoveryState.Action.RESTORE, R.string.pay_restore_purchasing);
            AdCallback2 analytics = restoreAnalytics;
            // Closes any previous analytics session, then starts a new one with a random id and no
            // stages.
            analytics.recordResult(RestorePurchaseAnalytics.Result.CANCELLED);
            analytics.sessionId = UUID.randomUUID().toString();
            ((EnumSet) analytics.stages).clear();
            String sessionId = (String) analytics.sessionId;
            // A logging failure is swallowed so the restore still starts.
            try {
                TaskQueue.logEvent(sessionId, "start", "tap");
            } catch (RuntimeException ignored) {
            }
            long id = generation;
            long gid = restoreRequestId;
            PayManager manager = billing;
            RetryToken callback = new RetryToken(this, id, gid);
            // Billing records the attempt, account and request id so that cancelPending can
            // release exactly this claim later.
            int attempt = ++manager.restoreAttempt;
            long restoreAccount = AuthManager.getInstance().currentGeneration();
            manager.restoreAccountId = restoreAccount;
            manager.restoreRequestId = gid;
            manager.restoring = true;
            BillingClient client = manager.billingClient;
            if (client != null) {
                client.isReady();
            }
            BillingClient client1 = manager.billingClient;
            if (client1 != null) {
                client1.getConnectionState();
            }
            // The 30 s timeout is posted before connecting; it and the connect callback carry the
            // same attempt and account.
            VpnTaskRunnable timeout = new VpnTaskRunnable(manager, attempt, restoreAccount, callback, 3);
            manager.mainHandler.postDelayed(timeout, 30000L);
            manager.ensureConnected(new RestoreConnectCallback(manager, attempt, restoreAccount, timeout, callback, gid), false);
        }
    }

    /** Retries verification every 3 s; after nine attempts reports that entitlements are not active. */
    public final void scheduleRestoreRetry(int count, long rid) {
        // Continues only for the current request while a flow runs and is not yet finished. At
        // count 9 or more it fails with ENTITLEMENTS_NOT_ACTIVE; otherwise it posts a ProbeTask
        // with the same rid and count 3 s later.
        if (isCurrentRequest(rid) && action != SubscriptionRecoveryState.Action.NONE && !tryFinishWithVerified()) {
            if (count >= 9) {
                restoreAnalytics.recordResult(RestorePurchaseAnalytics.Result.ENTITLEMENT_NOT_ACTIVE);
                showFailureMessage(SubscriptionRecoveryState.Failure.ENTITLEMENTS_NOT_ACTIVE);
                return;
            }
            mainHandler.postDelayed(new ProbeTask(this, rid, count), 3000L);
        }
    }

    /** Starts verification once per flow. */
    public final void retryVerification(long rid) {
        // reloadPending makes verification start once per flow, even when link and purchase events
        // both ask for it.
        if (!reloadPending && isCurrentRequest(rid) && action != SubscriptionRecoveryState.Action.NONE) {
            reloadPending = true;
            verifyPurchase(0, rid);
        }
    }

    /** Builds the price labels from the server subscription info before products are loaded. */
    public final void buildPriceLabels() {
        // Example: a WEEK price with an empty server period falls back to "P1W"; a server period
        // of only spaces is kept, fails the trim test and leaves the bare price as the label.
        TierResolver.Tier month = TierResolver.Tier.MONTH;
        formattedPrices.clear();
        SubscriptionInfo gp = CountryRules.getInstance().subscription;
        for (Map.Entry<TierResolver.Tier, String> e : Analytics.tierPrices(gp).entrySet()) {
            TierResolver.Tier week = TierResolver.Tier.WEEK;
            String period;
            if (e.getKey() == week) {
                period = gp.weekBillingPeriod;
            } else if (e.getKey() == month) {
                period = gp.monthBillingPeriod;
            } else {
                period = gp.yearBillingPeriod;
            }
            // A missing server period falls back to the tier's default.
            if (period == null || period.isEmpty()) {
                if (e.getKey() == week) {
                    period = "P1W";
                } else if (e.getKey() == month) {
                    period = "P1M";
                } else {
                    period = "P1Y";
                }
            }
            TierResolver.Tier key = e.getKey();
            Context context = getApplication();
            String label = e.getValue();
            if (!period.trim().isEmpty()) {
                label = context.getString(R.string.home_offer_price_phase, label,
                        Analytics.formatPeriod(context, period));
            }
            formattedPrices.put(key, label);
        }
    }

    /**
     * Refreshes the current entitlement, from the cache when it is fresh enough
     * and no forced refresh is requested.
     */
    public final void refresh(boolean force) {
        // With no action running and no kicked session, the call is only noted in reloadScheduled.
        // Otherwise an unforced call with no refresh in flight first tries the caches; failing
        // that, updatePosition either issues a new request or returns null when nothing needs
        // fetching.
        if (!closed) {
            checkAccountChange();
            if (!sessionKicked && action == SubscriptionRecoveryState.Action.NONE) {
                reloadScheduled = force | reloadScheduled;
                return;
            }
            if (!force && (ServerClock) purchaseFlow.lastTimestamp == null) {
                if (userSession.isLoggedIn()) {
                    TaggedWrapper store = VpnManager.getInstance().lock;
                    long currentAccount = AuthManager.getInstance().currentGeneration();
                    long now = SystemClock.elapsedRealtime();
                    boolean fresh;
                    // The VPN token cache is read under the wrapper's lock; the window is 300000
                    // ms when a value is cached for the account and 60000 ms when none is.
                    synchronized (store) {
                        TokenSlot cache = (TokenSlot) store.target;
                        fresh = cache.isValid(currentAccount, now,
                                Math.min(300000L, cache.valueFor(currentAccount) != null ? 300000L : 60000L));
                    }
                    // A fresh cache supplies the entitlement without a network call.
                    if (fresh) {
                        TaggedWrapper store1 = VpnManager.getInstance().lock;
                        long account1 = AuthManager.getInstance().currentGeneration();
                        SubscriptionInfo2 cached;
                        synchronized (store1) {
                            cached = (SubscriptionInfo2) ((TokenSlot) store1.target).valueFor(account1);
                        }
                        entitlement = cached;
                        notifyState();
                        return;
                    }
                }
                // A signed-out user uses the cached device list when one exists; a null list falls
                // through to a fetch.
                if (!userSession.isLoggedIn()) {
                    ArrayList list = SubscriptionCache.getInstance().getCachedSubscriptions();
                    if (list != null) {
                        entitlement = findHaloEntitlement(list, true);
                        notifyState();
                        return;
                    }
                }
            }
            ServerClock request = purchaseFlow.updatePosition(accountId, SystemClock.elapsedRealtime(), force);
            if (request != null) {
                long currentAccount = accountId;
                // The version read from VpnManager travels with the request so the callback can
                // compare it.
                long version = VpnManager.getInstance().readDuration();
                if (userSession.isLoggedIn()) {
                    userSession.fetchSubscriptions(new PurchaseCallback(this, currentAccount, request, version));
                    return;
                }
                SubscriptionCache.getInstance().enqueueListener(new DeviceListCallback(this, currentAccount, request));
            }
        }
    }

    /** Asks the link service to refresh entitlements once per signed-in account. */
    public final void refreshEntitlements() {
        // Dispatches only for a new signed-in account; a repeat call for the same account finds
        // the snapshot already stored and does nothing.
        if (!closed && userSession.isLoggedIn()) {
            long currentAccount = accountId;
            TaggedAdapter slot = entitlementCache;
            AccountSnapshot last = (AccountSnapshot) slot.getDelegate();
            AccountSnapshot snapshot;
            if (last != null && last.accountId == currentAccount) {
                snapshot = null;
            } else {
                snapshot = new AccountSnapshot(currentAccount);
                slot.setDelegate(snapshot);
            }
            if (snapshot != null) {
                PurchaseLinkService.getInstance().mainHandler.post(new DispatchRunnable(1, this, snapshot));
            }
        }
    }
}
