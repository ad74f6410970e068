package app.authflow;

import com.fenrivel.haloswan.auth.nativeflow.JalsaNoStatus;

/**
 * A transaction's state as the native sign-in API reports it after a step or a status poll. The
 * subject (the account email) is null when the answer names none.
 */
public final class PollResult {
    public final JalsaNoStatus status;
    public final String errorCode;
    public final String subject;

    public PollResult(JalsaNoStatus status, String errorCode, String subject) {
        this.status = status;
        this.errorCode = errorCode;
        this.subject = subject;
    }
}
