package app.authflow;

import com.fenrivel.haloswan.auth.nativeflow.JalsaNoStatus;

/**
 * The answer to the start of a native sign-in: the new transaction, its challenge token and
 * lifetime in seconds, whether the native flow is on for this client (modeText "ENABLED" with
 * protocol flag 1), the Google server client id (redirectUrl; blank when Google is not offered)
 * and whether Apple is offered (verified).
 */
public final class AuthResult {
    public final String transactionId;
    public final String challengeToken;
    public final long expiresIn;
    public final JalsaNoStatus status;
    public final String modeText;
    public final int flag;
    public final String redirectUrl;
    public final boolean verified;

    public AuthResult(String transactionId, String challengeToken, long expiresIn, JalsaNoStatus status, String modeText, int flag, String redirectUrl, boolean verified) {
        this.transactionId = transactionId;
        this.challengeToken = challengeToken;
        this.expiresIn = expiresIn;
        this.status = status;
        this.modeText = modeText;
        this.flag = flag;
        this.redirectUrl = redirectUrl;
        this.verified = verified;
    }
}
