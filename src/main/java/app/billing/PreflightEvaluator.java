/*
 * Decides whether a purchase may proceed for one request by combining three source states with
 * ownership and sign-in flags. The local, remote and cached states all start as LOADING. evaluate
 * can be called repeatedly as sources report; it does nothing until enough is known, then calls
 * finish with a decision. finish removes the timeout task from the coordinator's main handler,
 * builds a PreflightResult and delivers it to the pending SubscriptionViewModel2 request if that
 * request is still current and checking. isCurrentAccount ties the evaluation to the generation
 * and sign-in state held in userId and signedIn.
 */
package app.billing;

import android.os.SystemClock;

import app.auth.AuthManager;
import app.auth.SubscriptionInfo2;
import app.ui.handlers.PendingOperation;
import app.ui.handlers.SubscriptionViewModel2;

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.pay.PurchasePreflightCoordinator;
import com.fenrivel.haloswan.pay.PurchasePreflightPolicy;
import com.fenrivel.haloswan.pay.SubscriptionRecoveryState;
import com.fenrivel.haloswan.pay.TierResolver;

public final class PreflightEvaluator {

    public final PreflightCoordinator coordinator;
    public final PurchasePreflightCoordinator.ReplacementCapability replacement;
    public final String packageName;
    /**
     * Created with kind 2; finish removes it from the coordinator's main handler, so a decision is
     * not followed by a timeout from this task.
     */
    public final PreflightTask timeoutTask;
    public final long requestId;
    public final TierResolver.Tier tier;

    /**
     * Taken by finish, which nulls it so the result is delivered at most once.
     */
    public PendingOperation pending;

    public boolean checkPending;

    public boolean finished;

    public boolean preexisting;

    public boolean ownedByUser;

    public boolean ownedByOther;

    public boolean signedIn;

    public boolean canTransfer;

    public boolean cancelSeen;

    public boolean sameDevice;

    public SubscriptionInfo2 subscription;

    public String purchaseToken;
    /**
     * Holds the value that isCurrentAccount compares with AuthManager.currentGeneration.
     */
    public long userId;

    /**
     * localState is used directly, while remoteState and cachedState are merged into a single
     * status in evaluate.
     */
    public PurchasePreflightPolicy.SourceState localState;
    public PurchasePreflightPolicy.SourceState remoteState;
    public PurchasePreflightPolicy.SourceState cachedState;

    public PreflightEvaluator(PreflightCoordinator coordinator, long requestId, String packageName, TierResolver.Tier tier, PurchasePreflightCoordinator.ReplacementCapability replacement, PendingOperation pending) {
        this.localState = PurchasePreflightPolicy.SourceState.LOADING;
        this.remoteState = PurchasePreflightPolicy.SourceState.LOADING;
        this.cachedState = PurchasePreflightPolicy.SourceState.LOADING;
        this.timeoutTask = new PreflightTask(this, 2);
        this.coordinator = coordinator;
        this.requestId = requestId;
        this.packageName = packageName;
        this.tier = tier;
        this.replacement = replacement;
        this.pending = pending;
    }

    public final void evaluate() {
        if (finished) return;
        PurchasePreflightPolicy.SourceState remote = this.remoteState;
        PurchasePreflightPolicy.SourceState billing = this.cachedState;
        PurchasePreflightPolicy.SourceState source = PurchasePreflightPolicy.SourceState.LOADING;
        PurchasePreflightPolicy.SourceState status;
        // Merge rule: FAILED in either source wins; otherwise both must have left LOADING, and
        // then READY_WITH_SUB in either gives READY_WITH_SUB, else READY_EMPTY. For example,
        // remote READY_EMPTY with cached READY_WITH_SUB gives READY_WITH_SUB, while remote
        // READY_EMPTY with cached LOADING stays LOADING.
        if (remote == PurchasePreflightPolicy.SourceState.FAILED || billing == PurchasePreflightPolicy.SourceState.FAILED) {
            status = PurchasePreflightPolicy.SourceState.FAILED;
        } else if (remote != source && billing != source) {
            status = (remote == PurchasePreflightPolicy.SourceState.READY_WITH_SUB || billing == PurchasePreflightPolicy.SourceState.READY_WITH_SUB) ? PurchasePreflightPolicy.SourceState.READY_WITH_SUB : PurchasePreflightPolicy.SourceState.READY_EMPTY;
        } else {
            status = source;
        }
        // True only for a cancelled same-subscription replacement with both cancelSeen and
        // sameDevice set; it relaxes the blocking rules below.
        boolean sameSubCancel = this.replacement == PurchasePreflightCoordinator.ReplacementCapability.CANCELLED_SAME_SUBSCRIPTION && this.cancelSeen && this.sameDevice;
        PurchasePreflightPolicy.Decision block = PurchasePreflightPolicy.Decision.BLOCK_EXISTING;
        // First early block: for the current account, a preexisting purchase with nothing found
        // locally but a subscription in the merged status is blocked.
        if (this.isCurrentAccount() && this.preexisting && this.localState == PurchasePreflightPolicy.SourceState.READY_EMPTY && status == PurchasePreflightPolicy.SourceState.READY_WITH_SUB) {
            finish(block);
            return;
        }
        // Second early block: both local and merged status see a subscription that this user does
        // not own, and the same-subscription cancel case does not apply.
        if (this.isCurrentAccount() && this.preexisting && this.localState == PurchasePreflightPolicy.SourceState.READY_WITH_SUB && status == PurchasePreflightPolicy.SourceState.READY_WITH_SUB && !this.ownedByUser && !sameSubCancel) {
            finish(block);
            return;
        }
        PurchasePreflightPolicy.Decision decision;
        boolean accountMatch = this.isCurrentAccount();
        boolean userCheck = this.signedIn;
        PurchasePreflightPolicy.SourceState local = this.localState;
        boolean owner = this.ownedByUser;
        boolean foreign = this.ownedByOther;
        boolean conflict = this.canTransfer;
        PurchasePreflightPolicy.Decision loading = PurchasePreflightPolicy.Decision.LOADING;
        // Decisions are checked in order: stale account, then LOADING while either local or merged
        // status is unresolved, then FAILED, then the ownership rules. REQUIRE_SIGN_IN is reached
        // only when signed out and a subscription was seen locally or in the merged status.
        if (!accountMatch) {
            decision = PurchasePreflightPolicy.Decision.STALE;
        } else if (local == source || status == source) {
            decision = loading;
        } else if (local == PurchasePreflightPolicy.SourceState.FAILED || status == PurchasePreflightPolicy.SourceState.FAILED) {
            decision = PurchasePreflightPolicy.Decision.FAILED;
        } else if (userCheck || (local != PurchasePreflightPolicy.SourceState.READY_WITH_SUB && status != PurchasePreflightPolicy.SourceState.READY_WITH_SUB)) {
            // Another owner, or a signed-in transferable subscription in the merged status, needs
            // confirmation. Both sides empty, a local subscription owned by the user, or the
            // signed-in same-subscription cancel case is allowed; anything else is blocked. For
            // example, signed in, local READY_WITH_SUB owned by the user, ownedByOther false and
            // canTransfer false gives ALLOW.
            decision = (foreign || (userCheck && status == PurchasePreflightPolicy.SourceState.READY_WITH_SUB && conflict))
                    ? PurchasePreflightPolicy.Decision.CONFIRM_OTHER_OWNER
                    : ((local == PurchasePreflightPolicy.SourceState.READY_EMPTY && status == PurchasePreflightPolicy.SourceState.READY_EMPTY)
                            || (local == PurchasePreflightPolicy.SourceState.READY_WITH_SUB && owner)
                            || (userCheck && sameSubCancel && local == PurchasePreflightPolicy.SourceState.READY_WITH_SUB && status == PurchasePreflightPolicy.SourceState.READY_WITH_SUB))
                    ? PurchasePreflightPolicy.Decision.ALLOW
                    : block;
        } else {
            decision = PurchasePreflightPolicy.Decision.REQUIRE_SIGN_IN;
        }
        // LOADING leaves the evaluation open for a later call; every other decision finishes it.
        if (decision != loading) {
            finish(decision);
        }
    }

    public final void finish(PurchasePreflightPolicy.Decision decision) {
        // Only the first decision counts; later evaluate or finish calls return here.
        if (finished) return;
        finished = true;
        coordinator.mainHandler.removeCallbacks(timeoutTask);
        PendingOperation pendingOp = pending;
        pending = null;
        // With no pending operation, the decision is dropped after the evaluation has been marked
        // finished.
        if (pendingOp == null) return;
        PreflightResult result = new PreflightResult(
                requestId,
                tier,
                userId,
                signedIn,
                decision,
                subscription,
                purchaseToken,
                SystemClock.elapsedRealtime());
        // Type 0 keeps only ALLOW or REQUIRE_SIGN_IN and shows a subscription-check error for any
        // other decision, while other types store every decision. Both paths act only while the
        // request is current and still CHECKING, and both clear its preflightEvaluator.
        switch (pendingOp.type) {
            case 0:
                SubscriptionViewModel2 request = pendingOp.request;
                if (request.isCurrentRequest(pendingOp.id)) {
                    SubscriptionRecoveryState.Action action = request.action;
                    if (action == SubscriptionRecoveryState.Action.CHECKING) {
                        request.preflightEvaluator = null;
                        PurchasePreflightPolicy.Decision finishedDecision = result.decision;
                        if (finishedDecision != PurchasePreflightPolicy.Decision.ALLOW && finishedDecision != PurchasePreflightPolicy.Decision.REQUIRE_SIGN_IN) {
                            request.showStringError(R.string.pay_subscription_check_failed, true);
                        } else {
                            request.preflightCheck = result;
                            request.notifyState();
                        }
                        return;
                    }
                }
                return;
            default:
                SubscriptionViewModel2 request2 = pendingOp.request;
                if (request2.isCurrentRequest(pendingOp.id)) {
                    SubscriptionRecoveryState.Action action = request2.action;
                    if (action == SubscriptionRecoveryState.Action.CHECKING) {
                        request2.preflightEvaluator = null;
                        request2.preflightCheck = result;
                        request2.notifyState();
                    }
                    return;
                }
                return;
        }
    }

    public final boolean isCurrentAccount() {
        AuthManager authManager = AuthManager.getInstance();
        // Both the account generation and the sign-in state must still match, so signing in or out
        // mid-check turns the decision into STALE.
        return authManager.currentGeneration() == userId && authManager.isLoggedIn() == signedIn;
    }
}
