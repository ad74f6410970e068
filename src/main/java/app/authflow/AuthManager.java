/*
 * Coordinates one in-progress sign-in transaction. The current AuthTransaction is swapped under
 * lock, and each new state is saved or cleared through JalsaNoUtils once a Context is set. Status
 * polling runs through config.fetchStatus with a PollCallback. Two counters reject stale work:
 * bumping generation ends a running poll loop, and a transaction counts as current only while
 * pendingId equals its generation and the app-wide auth manager still accepts that generation.
 * Results reach listeners as tasks posted to a main-looper Handler. clear and failTransaction
 * reset the state, clear storage and bump both generations, and clear also asks config to cancel a
 * transaction that is still open.
 */
package app.authflow;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.adapters.DispatchHolder;
import app.auth.nativeflow.JalsaNoUtils;
import app.dispatch4.SwitchRunnable;

import com.fenrivel.haloswan.auth.nativeflow.JalsaNoError;
import com.fenrivel.haloswan.auth.nativeflow.JalsaNoStatus;
import com.fenrivel.haloswan.ui.auth.ViewModelGuard;
import com.fenrivel.haloswan.ui.auth.ViewModelTicket;

import nativeflow.RevokeCallback;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class AuthManager {
    public static volatile AuthManager instance;
    public volatile Context context;
    public final AuthConfig config;
    public volatile AuthTransaction transaction;
    public final JalsaNoUtils storage;
    public final Handler handler;
    /**
     * Poll-loop token. Each poll step carries the value it started with and stops once
     * bumpGeneration has moved it on.
     */
    public final AtomicLong generation;
    /**
     * Generation of the transaction that owns the pending state. Zero means there is none, and
     * clear, failTransaction and clearStorage all reset it to zero.
     */
    public final AtomicLong pendingId;
    public final AtomicBoolean polling;
    public final AtomicBoolean connecting;
    // Set by the first reader of the stored pending sign-in (JalsaNoActivity), so it is read once.
    public final AtomicBoolean loadingPending;
    /**
     * Guards each swap of transaction together with the pendingId check that decides whether the
     * swap is allowed.
     */
    public final Object lock;

    public AuthManager(AuthConfig config) {
        this.lock = new Object();
        // Bound to the main looper, so every posted result task runs on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.generation = new AtomicLong();
        this.pendingId = new AtomicLong();
        this.polling = new AtomicBoolean();
        this.connecting = new AtomicBoolean();
        this.loadingPending = new AtomicBoolean();
        this.config = config;
        this.storage = new JalsaNoUtils();
    }

    /**
     * Hands a step's result to its listener on the main thread.
     */
    public static void dispatch(AuthManager manager, ResultListener listener, Object result) {
        manager.handler.post(new DispatchTask(1, listener, result));
    }

    /**
     * Always returns the transitioned copy. It installs and persists that copy only while the
     * given transaction is still the current object and its generation matches pendingId. A
     * superseded transaction gets back a copy that the manager ignores.
     */
    public static AuthTransaction advanceTransaction(AuthManager manager, AuthTransaction transaction, JalsaNoStatus status, String errorCode) {
        AuthTransaction next = transaction.transitionTo(status, errorCode);
        synchronized (manager.lock) {
            if (manager.transaction == transaction && manager.pendingId.get() == transaction.generation) {
                manager.transaction = next;
                manager.persist(next);
            }
        }
        return next;
    }

    public static boolean isTerminal(JalsaNoStatus status) {
        // CLAIMED, EXPIRED, CANCELLED and FAILED end a transaction. Any other status, such as
        // PENDING or AUTHORIZED, leaves it open.
        return status == JalsaNoStatus.CLAIMED || status == JalsaNoStatus.EXPIRED || status == JalsaNoStatus.CANCELLED || status == JalsaNoStatus.FAILED;
    }

    public static JSONObject buildJson(String... pairs) {
        JSONObject json = new JSONObject();
        // Reads the array as alternating key and value, and ignores an odd trailing element. For
        // example, ("a","1","b") gives {"a":"1"}.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            String key = pairs[i];
            Object val = pairs[i + 1];
            try {
                // A failing put is swallowed, so that pair is simply left out.
                json.put(key, val);
            } catch (Exception e) {
            }
        }
        return json;
    }

    public final void clear() {
        AuthTransaction current;
        long id;
        // The reset happens inside lock, so advanceTransaction sees either the old transaction or
        // null. The app-wide generation bump and the remote cancel run after the lock is released.
        synchronized (this.lock) {
            current = this.transaction;
            this.transaction = null;
            // getAndSet captures the old id before clearStorage zeroes pendingId again.
            id = this.pendingId.getAndSet(0L);
            bumpGeneration();
            this.polling.set(false);
            clearStorage();
        }
        // Only a real pending id, one greater than 0, is invalidated in the app-wide auth manager.
        if (id > 0) {
            app.auth.AuthManager.getInstance().bumpGeneration(id);
        }
        // Cancel is sent only for a transaction that is still open.
        if (current != null && !isTerminal(current.status)) {
            this.config.cancel(current.transactionId, current.challengeToken, new RevokeCallback());
        }
    }

    /**
     * Called here only under lock. It zeroes pendingId, removes the saved pending sign-in when a
     * Context is attached, and clears connecting.
     */
    public final void clearStorage() {
        this.pendingId.set(0L);
        Context ctx = this.context;
        if (ctx != null) {
            this.storage.getClass();
            JalsaNoUtils.clearPendingAuth(ctx);
        }
        this.connecting.set(false);
    }

    public final void postUiResult(ViewModelTicket ui, String message) {
        SwitchRunnable task = new SwitchRunnable(29, ui, message);
        handler.post(task);
    }

    /**
     * Used by currentTransaction to report each rejection on the main thread, never on the
     * caller's stack.
     */
    public final void postFailure(ResultListener callback, DispatchHolder result) {
        SwitchRunnable task = new SwitchRunnable(28, callback, result);
        handler.post(task);
    }

    public final void failTransaction(AuthTransaction transaction, DispatchHolder result) {
        JalsaNoError.Code code = (JalsaNoError.Code) result.first;
        // Only these four codes tear the transaction down. Other errors leave it in place.
        if (code == JalsaNoError.Code.TRANSACTION_EXPIRED || code == JalsaNoError.Code.TRANSACTION_CANCELLED || code == JalsaNoError.Code.AUTH_INVALID || code == JalsaNoError.Code.LINK_REQUIRED) {
            long id;
            synchronized (this.lock) {
                // Skips the tear-down when the transaction has already been replaced or its
                // generation no longer matches pendingId.
                if (this.transaction != transaction || this.pendingId.get() != transaction.generation) {
                    return;
                }
                this.transaction = null;
                id = this.pendingId.getAndSet(0L);
                bumpGeneration();
                this.polling.set(false);
                clearStorage();
            }
            if (id > 0) {
                app.auth.AuthManager.getInstance().bumpGeneration(id);
            }
        }
    }

    public final boolean isCurrent(AuthTransaction transaction) {
        // Needs three checks to pass: same object, pendingId still matching, and the app-wide
        // holder accepting the generation. Zeroing pendingId in clear or failTransaction breaks
        // the second check.
        return this.transaction == transaction && this.pendingId.get() == transaction.generation && app.auth.AuthManager.getInstance().generationHolder.isValid(transaction.generation);
    }

    public final boolean persist(AuthTransaction transaction) {
        Context ctx = this.context;
        // Without a Context nothing is stored, and the method returns false.
        if (ctx == null) {
            return false;
        }
        // A terminal status removes the saved sign-in instead of saving it, and the method reports
        // true.
        if (isTerminal(transaction.status)) {
            this.storage.getClass();
            JalsaNoUtils.clearPendingAuth(ctx);
            return true;
        }
        this.storage.getClass();
        return JalsaNoUtils.savePendingAuth(ctx, transaction);
    }

    public final void pollStatus(long pollGeneration, long deadline, ViewModelGuard callback) {
        AuthTransaction current = this.transaction;
        // Runs one poll step. If a newer loop has started or no transaction exists, it returns
        // without notifying anyone.
        if (pollGeneration == this.generation.get() && current != null) {
            if (System.currentTimeMillis() < deadline && !current.isExpired()) {
                // The callback carries this loop's generation and deadline so that it can continue
                // or stop the loop.
                this.config.fetchStatus(current.transactionId, current.challengeToken, new PollCallback(this, pollGeneration, current, callback, deadline));
                return;
            }
            // Deadline reached or transaction expired: stop polling
            bumpGeneration();
            this.handler.post(new com.unity3d.services.ads.a_2(callback, 26));
        }
    }

    public final void bumpGeneration() {
        // Any poll step or callback holding the previous value drops out at its next generation
        // check.
        this.generation.incrementAndGet();
    }

    /**
     * Returns the transaction only if it is present, unexpired, non-terminal and current.
     * Otherwise it posts exactly one error to callback and returns null, so callers must stop on
     * null.
     */
    public final AuthTransaction currentTransaction(ResultListener callback) {
        AuthTransaction started = this.transaction;
        if (started == null) {
            postFailure(callback, DispatchHolder.forError(JalsaNoError.Code.INVALID_INPUT));
            return null;
        }
        if (started.isExpired()) {
            synchronized (this.lock) {
                if (this.transaction == started) {
                    // An expired transaction is kept as an EXPIRED copy rather than dropped, while
                    // its saved state is cleared.
                    this.transaction = started.copyWith(JalsaNoStatus.EXPIRED, started.subject, false, null);
                    clearStorage();
                }
            }
            postFailure(callback, DispatchHolder.forError(JalsaNoError.Code.TRANSACTION_EXPIRED));
            return null;
        }
        if (isTerminal(started.status)) {
            synchronized (this.lock) {
                if (this.transaction == started) {
                    this.transaction = null;
                    clearStorage();
                }
            }
            // CANCELLED maps to TRANSACTION_CANCELLED, and every other terminal status maps to
            // AUTH_INVALID.
            postFailure(callback, started.status == JalsaNoStatus.CANCELLED ? DispatchHolder.forError(JalsaNoError.Code.TRANSACTION_CANCELLED) : DispatchHolder.forError(JalsaNoError.Code.AUTH_INVALID));
            return null;
        }
        if (!isCurrent(started)) {
            postFailure(callback, DispatchHolder.forError(JalsaNoError.Code.STALE_GENERATION));
            return null;
        }
        return started;
    }
}
