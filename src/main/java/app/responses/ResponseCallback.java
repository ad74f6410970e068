package app.responses;

import android.net.Uri;

import app.adapters.DispatchHolder;
import app.authflow.AuthManager;
import app.authflow.AuthTransaction;
import app.authflow.PollResult;
import app.authflow.ResultListener;

import com.fenrivel.haloswan.auth.nativeflow.JalsaNoError;
import com.fenrivel.haloswan.auth.nativeflow.JalsaNoStatus;

/**
 * Takes the answer to one step of a native sign-in transaction and hands the outcome to the
 * step's listener on the manager's handler. Kind 22: the transaction's new state (a step such as
 * password, register, verification or password reset); when built with a subject (the email of a
 * password reset request), the transaction keeps that email for the later confirm. Kind 21: the
 * Apple authorize page; the transaction is marked as waiting for Apple. An answer for a
 * transaction the manager no longer holds fails with STALE_GENERATION.
 */
public final class ResponseCallback implements ResultListener {
    public final AuthManager manager;
    public final AuthTransaction transaction;
    public final ResultListener listener;
    public final String subject;
    public final int kind;

    public ResponseCallback(AuthManager manager, AuthTransaction transaction, ResultListener listener, int kind) {
        this.manager = manager;
        this.transaction = transaction;
        this.listener = listener;
        this.subject = null;
        this.kind = kind;
    }

    public ResponseCallback(AuthManager manager, AuthTransaction transaction, ResultListener listener, String subject) {
        this.manager = manager;
        this.transaction = transaction;
        this.listener = listener;
        this.subject = subject;
        this.kind = 22;
    }

    @Override
    public void onSuccess(Object result) {
        AuthManager manager = this.manager;
        AuthTransaction transaction = this.transaction;
        if (!manager.isCurrent(transaction)) {
            manager.postFailure(this.listener, DispatchHolder.forError(JalsaNoError.Code.STALE_GENERATION));
            return;
        }
        switch (this.kind) {
            case 21: {
                Uri authorizeUri = (Uri) result;
                // The transaction waits for Apple from now on, so a return to the app polls it.
                AuthTransaction waiting = transaction.copyWith(transaction.status, transaction.subject, true, transaction.errorCode);
                synchronized (manager.lock) {
                    if (manager.transaction == transaction) {
                        manager.transaction = waiting;
                        manager.persist(waiting);
                    }
                }
                AuthManager.dispatch(manager, this.listener, authorizeUri);
                return;
            }
            default: {
                PollResult update = (PollResult) result;
                // The email this step names, else the one the server reports, else the stored one.
                String email = this.subject != null ? this.subject : update.subject != null ? update.subject : transaction.subject;
                // The Apple wait goes on only while the transaction stays PENDING.
                AuthTransaction next = transaction.copyWith(update.status, email, update.status == JalsaNoStatus.PENDING && transaction.pending, update.errorCode);
                synchronized (manager.lock) {
                    if (manager.transaction == transaction && manager.pendingId.get() == transaction.generation) {
                        manager.transaction = next;
                        manager.persist(next);
                    }
                }
                AuthManager.dispatch(manager, this.listener, next);
                return;
            }
        }
    }

    /**
     * Errors that end the transaction drop it (AuthManager.failTransaction) before the listener
     * hears of them.
     */
    @Override
    public void onError(DispatchHolder error) {
        this.manager.failTransaction(this.transaction, error);
        this.manager.postFailure(this.listener, error);
    }
}
