/*
 * Holds the native sign-in flow's state for the auth screens: screen, loading and error data go
 * out through uiState, the pending user action through actionState, and one-off launches through
 * effects. startAuth bootstraps a server transaction on the process-wide AuthManager. It lets only
 * one bootstrap run at a time through bootstrapGate, creates fresh PKCE, state and nonce values,
 * cancels the previous transaction and sends the start request, whose outcome arrives in
 * onBootstrapCompletion. A user action requested before a live transaction exists is parked in
 * pendingAction, and its callback runs once a PENDING or VERIFICATION_REQUIRED transaction is
 * accepted. Transaction updates pass through applyTransactionStatus, where AUTHORIZED leads to
 * claim, and several result paths carry a generation number that must still match generation.
 */
package com.fenrivel.haloswan.ui.auth;

import android.content.Context;
import android.net.Uri;

import androidx.appcompat.app.n0_2;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.adapters.DispatchHolder;
import app.authflow.AuthConfig;
import app.authflow.AuthInfo;
import app.authflow.AuthManager;
import app.authflow.AuthTransaction;
import app.authflow.PollStartCallback;
import app.authflow.RandomSource;
import app.json.JsonResponseParser;
import app.config.ServerRequestTask;
import responses.ClaimResponseHandler;
import app.teltetor.VpnManager;
import nativeflow.RevokeCallback;
import okhttp3.Request;
import settings.SettingsCallContext;

import com.android.billingclient.api.b0_2;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.auth.nativeflow.JalsaNoError;
import com.fenrivel.haloswan.auth.nativeflow.JalsaNoStatus;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class JalsaNoViewModel extends ViewModel {
    public enum Screen { LOGIN, REGISTER, VERIFY, FORGOT, RESET }
    public enum EffectType { COMPLETE, LAUNCH_GOOGLE, LAUNCH_APPLE }

    /**
     * The process-wide AuthManager.instance, shared with every other instance of this model;
     * onCleared calls clear on this shared object.
     */
    public final AuthManager bootstrap;
    /**
     * Guarded by synchronizing on itself in startAuth. It records whether a bootstrap is in
     * flight, that bootstrap's request id and mode, and whether a user action arrived during a
     * prewarm.
     */
    public final AuthAttemptState bootstrapGate = new AuthAttemptState();
    /**
     * Starts on LOGIN with nothing loading, no error or message and a zero timestamp, the same
     * value currentState falls back to.
     */
    public final MutableLiveData<AuthUiState> uiState = new MutableLiveData<AuthUiState>(new AuthUiState(
            Screen.LOGIN, false, 0, 0, null, false, false, 0));
    // Set once JalsaNoActivity has restored or started the sign-in for this view model.
    public boolean started;
    // A stored pending sign-in was resumed instead of starting a new one.
    public boolean restoredPending;
    /**
     * Each effect carries the next effectSequence number, so two launches of the same type and URI
     * still get different numbers.
     */
    public final MutableLiveData<LaunchEffect> effects = new MutableLiveData<LaunchEffect>();
    /**
     * Mirrors pendingAction.action for observers; resetPendingAction and the ACCEPT branch set it
     * back to NONE.
     */
    public final MutableLiveData<JalsaNoAction> actionState = new MutableLiveData<JalsaNoAction>(JalsaNoAction.NONE);
    /**
     * Bumped by startLoading, resetAuth, startAuth and onCleared. A result holding an older value
     * fails isCurrentGeneration and is dropped; for example, claim(4) does nothing once generation
     * has reached 5.
     */
    public final AtomicLong generation = new AtomicLong();
    public final AtomicLong effectSequence = new AtomicLong();

    /**
     * Application context set by startAuth; requireContext throws until the first startAuth has
     * run.
     */
    public Context appContext;
    public volatile boolean loading;
    public volatile boolean awaitingApproval;
    /**
     * schedulePoll starts a poll only while this is true; terminal statuses, AUTHORIZED, the hard
     * verify failures and showUnknownError clear it.
     */
    public volatile boolean polling;
    public JalsaNoAction currentAction = JalsaNoAction.NONE;

    /**
     * Creates the shared AuthConfig and then AuthManager on first use, checking each again under
     * its class lock before creating it.
     */
    public JalsaNoViewModel() {
        // Lazily create the shared auth manager together with its config
        if (AuthManager.instance == null) {
            synchronized (AuthManager.class) {
                if (AuthManager.instance == null) {
                    if (AuthConfig.instance == null) {
                        synchronized (AuthConfig.class) {
                            if (AuthConfig.instance == null) {
                                AuthConfig.instance = new AuthConfig();
                            }
                        }
                    }
                    AuthConfig config = AuthConfig.instance;
                    AuthManager.instance = new AuthManager(config);
                }
            }
        }
        bootstrap = AuthManager.instance;
        // pendingAction is declared further down, but field initializers run before this body, so
        // it already exists here.
        pendingAction.action = JalsaNoAction.NONE;
    }

    public final void showScreenWithMessage(final Screen screen, final String message) {
        // Switching screens drops any parked action and clears loading, the error and the message
        // id, keeping only the given message.
        this.resetPendingAction();
        this.currentAction = JalsaNoAction.NONE;
        uiState.setValue(currentState().copy(
                screen, false, 0, 0, message, null));
    }
    public final void showError(final DispatchHolder error) {
        uiState.setValue(currentState().copy(
                null, false, b0_2.G(error), 0, null, null));
    }
    public final void showUnknownError() {
        // Stops this model's polling and bumps the manager's generation before showing the generic
        // error.
        this.polling = false;
        bootstrap.bumpGeneration();
        uiState.setValue(currentState().copy(
                null, false, R.string.native_auth_unknown_error, 0, null, null));
    }
    public final void clearState() {
        this.loading = false;
        this.awaitingApproval = false;
        uiState.setValue(currentState().copy(null, false, 0, 0, null, null));
    }
    public final void requestAction(final JalsaNoAction action, final Runnable callback) {
        // Ignored while the UI shows loading, so repeated taps during a request start nothing.
        if (currentState().loading) {
            return;
        }
        final AuthTransaction transaction = this.bootstrap.transaction;
        // When the manager already holds a live PENDING or VERIFICATION_REQUIRED transaction, no
        // bootstrap is needed and the callback runs at once.
        if (transaction != null && !transaction.isExpired()
                && (transaction.status == JalsaNoStatus.PENDING
                || transaction.status == JalsaNoStatus.VERIFICATION_REQUIRED)) {
            this.resetPendingAction();
            callback.run();
            return;
        }
        // The first parked action wins. If SIGN_IN is parked, a GOOGLE request returns below,
        // while another SIGN_IN request carries on and asks for the bootstrap again.
        JalsaNoAction pending = (JalsaNoAction) this.pendingAction.action;
        if (pending == JalsaNoAction.NONE) {
            this.pendingAction.action = action;
            this.pendingAction.callback = callback;
            pending = action;
        }
        if (pending != action) {
            return;
        }
        this.actionState.setValue(action);
        awaitingApproval = false;
        // requireContext throws unless an earlier startAuth stored appContext. The parked callback
        // runs later, from the ACCEPT branch of onBootstrapCompletion.
        this.startAuth(this.requireContext(), currentState().screen, 0, JalsaNoBootstrapCoordinator.Mode.USER_ACTION);
    }
    /**
     * Returns the new generation so the caller can hand it back with its result. uiState always
     * shows loading, while the loading field follows loadingFlag.
     */
    public final long startLoading(final String message, final boolean loadingFlag) {
        final long incrementAndGet = this.generation.incrementAndGet();
        this.loading = loadingFlag;
        uiState.setValue(currentState().copy(
                null, true, 0, 0, message, null));
        return incrementAndGet;
    }
    public final void schedulePoll() {
        // Skipped when polling is off or loading is already shown, so this method does not start a
        // second poll over a running one.
        if (!this.polling || currentState().loading) {
            return;
        }
        final long startLoading = this.startLoading(currentState().message, true);
        AuthManager bootstrap = this.bootstrap;
        final ViewModelGuard guard = new ViewModelGuard(this, startLoading);
        // When no transaction comes back, no poll is started here.
        final AuthTransaction currentTransaction = bootstrap.currentTransaction(new PollStartCallback(guard));
        if (currentTransaction != null) {
            final long incrementAndGet2 = bootstrap.generation.incrementAndGet();
            // The deadline is the earlier of the transaction's expiry and two minutes from now.
            // With expiry 5 minutes away it is now + 120000 ms; with expiry 30 s away it is the
            // expiry itself.
            final long n = System.currentTimeMillis() + 120000L;
            bootstrap.pollStatus(incrementAndGet2, Math.min(currentTransaction.expiresAt, n), guard);
        }
    }
    public final void claim(final long requestGeneration) {
        // Dropped when a newer request has bumped generation since this one was issued.
        if (!this.isCurrentGeneration(requestGeneration)) {
            return;
        }
        this.loading = false;
        uiState.setValue(currentState().copy(
                null, true, 0, 0, null, null));
        AuthManager bootstrap = this.bootstrap;
        // Called only for its check, which throws when no startAuth has set the context.
        this.requireContext();
        final ViewModelTicket ticket = new ViewModelTicket(this, requestGeneration);
        final AuthTransaction transaction = bootstrap.transaction;
        // Both refusals reach the UI through postUiResult with the ticket, instead of sending a
        // claim.
        if (transaction == null || transaction.status != JalsaNoStatus.AUTHORIZED) {
            bootstrap.postUiResult(ticket, "transaction is not authorized");
            return;
        }
        if (!bootstrap.isCurrent(transaction)) {
            bootstrap.postUiResult(ticket, "stale native auth generation");
            return;
        }
        // Only the caller that flips manager.polling from false to true sends the claim; while it
        // stays true, a second call sends nothing.
        if (bootstrap.polling.compareAndSet(false, true)) {
            bootstrap.bumpGeneration();
            final AuthConfig config = bootstrap.config;
            final String transactionId = transaction.transactionId;
            final String challengeToken = transaction.challengeToken;
            // The transaction's message is used as the claim token beside the challenge token, and
            // an empty JSON body goes to the transaction's /claim path.
            final String claimToken = transaction.message;
            final ClaimResponseHandler handler = new ClaimResponseHandler(22, bootstrap, transaction, ticket, false);
            final Request request = AuthConfig.createRequest(
                    config.transactionUrl(transactionId, "/claim"), new JSONObject(), challengeToken, claimToken);
            AuthConfig.send(config.client, request, new JsonResponseParser(23), handler);
        }
    }
    public final boolean isCurrentGeneration(final long requestGeneration) {
        return this.generation.get() == requestGeneration;
    }
    public final void resetAuth() {
        // Bumping generation makes every result still carrying the old value fail
        // isCurrentGeneration.
        this.generation.incrementAndGet();
        this.currentAction = JalsaNoAction.NONE;
        this.loading = false;
        uiState.setValue(currentState().copy(
                null, false, 0, 0, null, null));
    }
    public final void finishLoading(final long requestGeneration) {
        if (!this.isCurrentGeneration(requestGeneration)) {
            return;
        }
        this.loading = false;
        uiState.setValue(currentState().copy(
                null, false, 0, 0, null, null));
    }
    public final void applyTransactionStatus(final AuthTransaction transaction, final Screen requestedScreen, final int messageResId, final long timestampMillis) {
        final JalsaNoStatus status = transaction.status;
        // Stays true for any status other than EXPIRED, CANCELLED, FAILED, CLAIMED and UNKNOWN,
        // including AUTHORIZED, which goes on to claim.
        this.awaitingApproval = (status != JalsaNoStatus.EXPIRED && status != JalsaNoStatus.CANCELLED && status != JalsaNoStatus.FAILED && status != JalsaNoStatus.CLAIMED && status != JalsaNoStatus.UNKNOWN);
        if (transaction.status == JalsaNoStatus.AUTHORIZED) {
            this.polling = false;
            this.loading = false;
            // Passes the current generation, so the claim passes its own generation check.
            this.claim(this.generation.get());
            return;
        }
        // VERIFICATION_REQUIRED forces the VERIFY screen; every other status keeps the requested
        // one.
        final Screen screen = (transaction.status == JalsaNoStatus.VERIFICATION_REQUIRED) ? Screen.VERIFY : requestedScreen;
        int errorMessage = 0;
        if (transaction.status == JalsaNoStatus.EXPIRED) {
            this.polling = false;
            errorMessage = R.string.native_auth_transaction_expired;
        } else if (transaction.status == JalsaNoStatus.CANCELLED) {
            this.polling = false;
            errorMessage = R.string.native_auth_transaction_cancelled;
        } else if (transaction.status == JalsaNoStatus.FAILED) {
            this.polling = false;
            final String errorCode = transaction.errorCode;
            final JalsaNoError.Code unknown = JalsaNoError.Code.UNKNOWN;
            // Only the server code LINK_CONFIRMATION_REQUIRED becomes LINK_REQUIRED; every other
            // failure code, null included, maps to UNKNOWN before b0_2.G is applied.
            errorMessage = b0_2.G(new DispatchHolder(4, "LINK_CONFIRMATION_REQUIRED".equals(errorCode)?JalsaNoError.Code.LINK_REQUIRED:unknown, transaction.errorCode));
        } else if (transaction.status == JalsaNoStatus.UNKNOWN || transaction.status == JalsaNoStatus.CLAIMED) {
            this.polling = false;
            // A claimed or unknown status at this point counts as a protocol error.
            errorMessage = b0_2.G(DispatchHolder.forError(JalsaNoError.Code.PROTOCOL));
        }
        // Statuses without a branch, such as PENDING, leave polling as it is and show no error.
        this.loading = false;
        final AuthUiState current = currentState();
        // A fresh state replaces the old one: loading is off, linked and verified come from the
        // transaction, and the previous message is kept.
        uiState.setValue(new AuthUiState(screen, false, errorMessage, messageResId, current.message, transaction.linked, transaction.verified, timestampMillis));
    }
    public final void onTransactionUpdate(final AuthTransaction transaction, final Screen screen) {
        // Keeps the current timestamp and sets no message id.
        this.applyTransactionStatus(transaction, screen, 0, currentState().timestampMillis);
    }

    public static void onBootstrapCompletion(
            final JalsaNoViewModel viewModel,
            final JalsaNoBootstrapCoordinator.Completion completion,
            final JalsaNoBootstrapCoordinator.Mode mode,
            final Screen targetScreen,
            final int generationId,
            final AuthTransaction transaction,
            final DispatchHolder error) {

        switch (completion) {
            case ACCEPT:
                // ACCEPT without a transaction is ignored.
                if (transaction == null) return;

                viewModel.awaitingApproval = true;
                AuthUiState currentState = viewModel.currentState();

                // Only a blocking bootstrap switches to the target screen; other modes leave the
                // user on the screen already shown.
                Screen displayScreen = (mode == JalsaNoBootstrapCoordinator.Mode.BLOCKING_INTERNAL)
                        ? targetScreen : currentState.screen;

                viewModel.uiState.setValue(new AuthUiState(displayScreen, false, 0, generationId, currentState.message, transaction.linked, transaction.verified, 0));

                AuthTransaction currentTransaction = viewModel.bootstrap.transaction;

                // The parked callback runs only when the manager's transaction is live and PENDING
                // or VERIFICATION_REQUIRED; otherwise the action stays parked.
                if (currentTransaction != null && !currentTransaction.isExpired()) {
                    if (currentTransaction.status == JalsaNoStatus.PENDING ||
                            currentTransaction.status == JalsaNoStatus.VERIFICATION_REQUIRED) {
                        // The callback is read before the pending slot is cleared and runs after
                        // it, so while running it never finds itself still parked.
                        Runnable runnable = (Runnable) viewModel.pendingAction.callback;
                        viewModel.pendingAction.action = JalsaNoAction.NONE;
                        viewModel.pendingAction.callback = null;
                        viewModel.actionState.setValue(JalsaNoAction.NONE);
                        if (runnable != null) {
                            runnable.run();
                        }
                    }
                }
                break;

            case SILENT_FAILURE:
                // Drops the parked action and returns to the form without an error.
                viewModel.resetPendingAction();
                viewModel.clearState();
                break;

            case RETRY_USER_ACTION:
                // A still-parked user action restarts the bootstrap in USER_ACTION mode; with none
                // parked, the state is simply cleared.
                if (viewModel.getActionState() != JalsaNoAction.NONE) {
                    viewModel.startAuth(viewModel.requireContext(), viewModel.currentState().screen, 0, JalsaNoBootstrapCoordinator.Mode.USER_ACTION);
                } else {
                    viewModel.clearState();
                }
                break;

            case SHOW_FAILURE:
                // The error is shown unless this was a USER_ACTION bootstrap with no action still
                // parked, in which case the form is cleared silently.
                boolean isVisiblePrewarm = (mode != JalsaNoBootstrapCoordinator.Mode.USER_ACTION || viewModel.getActionState() != JalsaNoAction.NONE);

                if (isVisiblePrewarm) {
                    viewModel.resetPendingAction();
                    // A missing error is treated as PROTOCOL, which maps to the
                    // service-unavailable text; only NETWORK and RATE_LIMITED get their own
                    // messages.
                    DispatchHolder failure = (error != null) ? error : DispatchHolder.forError(JalsaNoError.Code.PROTOCOL);
                    JalsaNoError.Code errorCode = (JalsaNoError.Code) failure.first;

                    int mappedErrorRes;
                    if (errorCode == JalsaNoError.Code.NETWORK) {
                        mappedErrorRes = R.string.native_auth_network_error;
                    } else if (errorCode == JalsaNoError.Code.RATE_LIMITED) {
                        mappedErrorRes = R.string.native_auth_rate_limited;
                    } else {
                        mappedErrorRes = R.string.native_auth_service_unavailable;
                    }

                    AuthUiState curState = viewModel.currentState();
                    viewModel.uiState.setValue(curState.copy(
                            null, false, mappedErrorRes, 0, null, null));
                } else {
                    viewModel.clearState();
                }
                break;

            // STALE and any unlisted completion change nothing.
            case STALE:
            default:
                break;
        }
    }
    public static void onVerifyFailed(
            final JalsaNoViewModel viewModel,
            final long generation,
            final DispatchHolder error) {

        // Results from a superseded request are ignored.
        if (!viewModel.isCurrentGeneration(generation)) {
            return;
        }

        viewModel.loading = false;
        JalsaNoError.Code code = (JalsaNoError.Code) error.first;
        // These codes end the flow from this model's view, so approval waiting, polling and the
        // current action are all reset.
        if (code == JalsaNoError.Code.TRANSACTION_EXPIRED
                || code == JalsaNoError.Code.TRANSACTION_CANCELLED
                || code == JalsaNoError.Code.AUTH_INVALID
                || code == JalsaNoError.Code.LINK_REQUIRED) {

            viewModel.awaitingApproval = false;
            viewModel.polling = false;
            viewModel.currentAction = JalsaNoAction.NONE;
        }

        JalsaNoError.Code errorCode = (JalsaNoError.Code) error.first;
        // VERIFICATION_REQUIRED moves to VERIFY with its prompt and a timestamp 60000 ms ahead, so
        // a failure at T stores T + 60000.
        if (errorCode == JalsaNoError.Code.VERIFICATION_REQUIRED) {
            AuthUiState state = viewModel.currentState();
            viewModel.uiState.setValue(state.copy(
                    Screen.VERIFY,
                    false,
                    0,
                    R.string.native_auth_verification_required,
                    null,
                    System.currentTimeMillis() + 60000L
            ));
        } else if (errorCode == JalsaNoError.Code.RATE_LIMITED
                && viewModel.currentState().screen == Screen.VERIFY) {
            // A rate limit while on VERIFY keeps the screen, sets the same 60000 ms timestamp and
            // shows the mapped error; rate limits on other screens fall through to showError.
            AuthUiState state = viewModel.currentState();
            viewModel.uiState.setValue(state.copy(
                    null,
                    false,
                    b0_2.G(error),
                    0,
                    null,
                    System.currentTimeMillis() + 60000L
            ));
        } else {
            viewModel.showError(error);
        }
    }

    public final AuthUiState currentState() {
        final AuthUiState jalsaNoUiState = uiState.getValue();
        // Uses the same default as the initial uiState value, so callers never get null.
        return (jalsaNoUiState == null) ? new AuthUiState(Screen.LOGIN, false, 0, 0, null, false, false, 0) : jalsaNoUiState;
    }
    public final Context requireContext() {
        final Context context = this.appContext;
        if (context == null) {
            throw new IllegalStateException("Native auth was not initialized");
        }
        return context;
    }
    public final JalsaNoAction getActionState() {
        final JalsaNoAction jalsaNoAction = this.actionState.getValue();
        // An unset actionState reads as NONE.
        return (jalsaNoAction == null) ? JalsaNoAction.NONE : jalsaNoAction;
    }
    public final void emitEffect(final EffectType type, final Uri uri) {
        // incrementAndGet hands each effect a larger number than the one before.
        final LaunchEffect launchEffect = new LaunchEffect(this.effectSequence.incrementAndGet(), type, uri);
        this.effects.setValue(launchEffect);
    }

    public final void resetPendingAction() {
        this.pendingAction.action = JalsaNoAction.NONE;
        this.pendingAction.callback = null;
        // Checked first because setValue notifies observers even when the value is unchanged.
        if (this.getActionState() != JalsaNoAction.NONE) {
            this.actionState.setValue(JalsaNoAction.NONE);
        }
    }

    /**
     * Holds the parked action and its Runnable; both are cast back to their types where they are
     * read.
     */
    public final SettingsCallContext pendingAction = new SettingsCallContext();

    /**
     * The user dismissed the Google account picker: the Google action is dropped and the form
     * shows again, without an error.
     */
    public final void onCredentialRequestCancelled() {
        this.currentAction = JalsaNoAction.NONE;
        this.resetPendingAction();
        this.clearState();
    }

    @Override
    public final void onCleared() {
        // Clears the shared manager and the gate, drops the parked action and bumps generation, so
        // results arriving after clearing fail their generation check.
        bootstrap.clear();
        bootstrapGate.reset();
        resetPendingAction();
        currentAction = JalsaNoAction.NONE;
        generation.incrementAndGet();
    }

    public final void startAuth(Context context, Screen targetScreen, int messageResId, JalsaNoBootstrapCoordinator.Mode mode) {
        // Keeps the application context rather than the caller's, so this model does not hold on
        // to an activity.
        this.appContext = context.getApplicationContext();
        n0_2 guard;

        synchronized (bootstrapGate) {
            // A bootstrap is already running, so this call starts no second one; a user action
            // that arrives while a prewarm runs sets retryPending.
            if (bootstrapGate.inFlight) {
                if (mode == JalsaNoBootstrapCoordinator.Mode.USER_ACTION && bootstrapGate.pendingMode == JalsaNoBootstrapCoordinator.Mode.PREWARM) {
                    bootstrapGate.retryPending = true;
                }
                guard = new n0_2(bootstrapGate.pendingRequestId, false);
            } else {
                // A new request id from the gate's own counter marks this bootstrap as the running
                // one.
                long newId = ++bootstrapGate.generation;
                bootstrapGate.pendingRequestId = newId;
                bootstrapGate.pendingMode = mode;
                bootstrapGate.inFlight = true;
                bootstrapGate.retryPending = false;
                guard = new n0_2(newId, true);
            }
        }

        // Calls that found a bootstrap in flight end here.
        if (!guard.b) return;

        // Captured by the result callback together with the guard, mode, target screen and message
        // id.
        long uiGeneration = generation.incrementAndGet();
        boolean isBlocking = (mode == JalsaNoBootstrapCoordinator.Mode.BLOCKING_INTERNAL);

        loading = false;
        AuthUiState current = currentState();
        // Only BLOCKING_INTERNAL shows loading while the bootstrap runs; other modes leave the
        // form usable.
        uiState.setValue(current.copy(null, isBlocking, 0, 0, current.message, null));

        AuthManager manager = this.bootstrap;
        Context ctx = this.appContext;
        JalsaNoViewModel ownerObj = JalsaNoViewModel.this;

        AuthResultCallback resultCallback = new AuthResultCallback(ownerObj, uiGeneration, guard, mode, targetScreen, messageResId);

        manager.context = ctx.getApplicationContext();

        // Generate the PKCE verifier and challenge plus fresh state and nonce values
        byte[] verifierBytes = new byte[64];
        SecureRandom secureRandom = RandomSource.SECURE_RANDOM;
        secureRandom.nextBytes(verifierBytes);

        // 64 random bytes give an 86-character verifier in unpadded URL-safe Base64, and its
        // 32-byte SHA-256 hash gives a 43-character challenge.
        String codeVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(verifierBytes);
        String codeChallenge;
        String state;
        String nonce;
        AuthInfo authInfo;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            codeChallenge = Base64.getUrlEncoder().withoutPadding().encodeToString(hash);

            byte[] stateBytes = new byte[32];
            secureRandom.nextBytes(stateBytes);
            // The state and the nonce are each 32 fresh random bytes, which come to 43 characters
            // once encoded.
            state = Base64.getUrlEncoder().withoutPadding().encodeToString(stateBytes);

            byte[] nonceBytes = new byte[32];
            secureRandom.nextBytes(nonceBytes);
            nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(nonceBytes);

            authInfo = new AuthInfo(codeVerifier, codeChallenge, state, nonce);
        } catch (Exception e) {
            // SHA-256 is a required MessageDigest algorithm, so this path only wraps an unexpected
            // failure.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }

        AuthTransaction oldTransaction;
        long legacyPendingId;
        // Detaching the old transaction, clearing stored pending auth and taking a new pending id
        // all happen under the manager lock, as one step for other holders of that lock.
        synchronized (manager.lock) {
            manager.connecting.set(true);
            manager.bumpGeneration();
            manager.polling.set(false);

            // Take over the previous transaction so it can be cancelled below
            oldTransaction = manager.transaction;
            manager.transaction = null;

            manager.storage.clearPendingAuth(manager.context);
            legacyPendingId = app.auth.AuthManager.getInstance().nextGeneration();
            // The new pending id goes to ServerRequestTask below and is released again if building
            // the request fails.
            manager.pendingId.set(legacyPendingId);
        }

        // Cancel the previous transaction unless it already reached a terminal status
        if (oldTransaction != null && !AuthManager.isTerminal(oldTransaction.status)) {
            manager.config.cancel(oldTransaction.transactionId, oldTransaction.challengeToken, new RevokeCallback());
        }

        // Fire start request
        JSONObject startReq = new JSONObject();
        try {
            startReq.put("clientId", "CLIENT_ID_PLACEHOLDER");
            startReq.put("redirectUri", "exampleauth://callback.example");
            startReq.put("codeChallenge", codeChallenge);
            // S256 names the SHA-256 method used to derive codeChallenge above.
            startReq.put("codeChallengeMethod", "S256");
            startReq.put("state", state);
            startReq.put("nonce", nonce);
            startReq.put("scope", "openid profile email");
            String deviceId = VpnManager.getInstance().settings.deviceId;
            if (deviceId != null)
            {
                // Walks code points, so a surrogate pair counts as one. For example, "  " is not
                // sent, while " ab" is sent unchanged, space included.
                int deviceIdLength = deviceId.length();
                // The device id is only sent when it is not blank
                for (int offset = 0; offset < deviceIdLength;)
                {
                    int ws_check_idx = deviceId.codePointAt(offset);
                    if (!Character.isWhitespace(ws_check_idx)) {
                        startReq.put("deviceId", deviceId);
                        break;
                    }
                    offset += Character.charCount(ws_check_idx);
                }
            }
            startReq.put("appVersionCode", 200200);
        } catch (Exception e) {
            manager.pendingId.compareAndSet(legacyPendingId, 0L);
            app.auth.AuthManager.getInstance().bumpGeneration(legacyPendingId);
            manager.postFailure(resultCallback,
                    new DispatchHolder(4, JalsaNoError.Code.PROTOCOL, null));
            return;
        }
        AuthConfig config = manager.config;
        // The task gets the pending id, the result callback and the PKCE values, of which the
        // start request itself sends only the challenge.
        ServerRequestTask serverRequestTask = new ServerRequestTask(
                manager, legacyPendingId, resultCallback, authInfo, 2);

        // Unlike the claim request, the start request carries no challenge or claim token.
        Request httpRequests = AuthConfig.createRequest(
                config.baseUrl, startReq, null, null);

        AuthConfig.send(config.client,
                httpRequests,
                new JsonResponseParser(24),
                serverRequestTask);
    }
}
