/*
 * Immutable snapshot of one sign-in transaction: ids, challenge token, expiry, status, provider
 * URLs, the generation tied to AuthManager's pendingId, and an optional error code. Every change
 * produces a new instance through copyWith or transitionTo, so AuthManager can detect a replaced
 * transaction by reference comparison.
 */
package app.authflow;

import com.fenrivel.haloswan.auth.nativeflow.JalsaNoStatus;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class AuthTransaction {
    public final String transactionId;
    public final String challengeToken;
    /**
     * Epoch milliseconds, compared with System.currentTimeMillis() in isExpired.
     */
    public final long expiresAt;
    public final JalsaNoStatus status;
    public final String provider;
    public final String redirectUrl;
    public final String callbackUrl;
    public final long generation;
    public final String pollUrl;
    public final boolean linked;
    public final boolean verified;
    public final String subject;
    public final String message;
    public final boolean pending;
    public final String errorCode;

    /**
     * Whitelist for errorCode after trimming and upper-casing. Any other code is stored as null.
     */
    public static final Set SUPPORTED_ERRORS = Collections.unmodifiableSet(new HashSet(Arrays.asList("LINK_CONFIRMATION_REQUIRED", "PROVIDER_CANCELLED", "USER_CANCELLED", "INVALID_CREDENTIALS", "VERIFICATION_REQUIRED", "RATE_LIMITED", "INVALID_VERIFICATION_CODE", "INVALID_RESET_CODE", "ACCOUNT_DISABLED", "EMAIL_ALREADY_EXISTS", "INVALID_PROVIDER_TOKEN", "PROVIDER_FAILED")));

    public AuthTransaction(String transactionId, String challengeToken, long expiresAt, JalsaNoStatus status, String provider, String redirectUrl, String callbackUrl, long generation, String pollUrl, boolean linked, boolean verified, String subject, String message, boolean pending, String errorCodeRaw) {
        this.transactionId = transactionId;
        this.challengeToken = challengeToken;
        this.expiresAt = expiresAt;
        this.status = status;
        this.provider = provider;
        this.redirectUrl = redirectUrl;
        this.callbackUrl = callbackUrl;
        this.generation = generation;
        this.pollUrl = pollUrl;
        this.linked = linked;
        this.verified = verified;
        this.subject = subject;
        this.message = message;
        this.pending = pending;
        String normalized = null;
        if (errorCodeRaw != null) {
            // For example, " invalid_credentials " becomes INVALID_CREDENTIALS, while "timeout"
            // becomes null. Locale.US keeps the upper-casing independent of the device locale.
            String norm = errorCodeRaw.trim().toUpperCase(Locale.US);
            if (SUPPORTED_ERRORS.contains(norm)) {
                normalized = norm;
            }
        }
        this.errorCode = normalized;
    }

    /**
     * Copies every field except status, subject, pending and errorCode. The new errorCode goes
     * through the constructor's normalization again.
     */
    public final AuthTransaction copyWith(JalsaNoStatus newStatus, String newSubject, boolean newPending, String errorCode) {
        return new AuthTransaction(this.transactionId, this.challengeToken, this.expiresAt, newStatus, this.provider, this.redirectUrl, this.callbackUrl, this.generation, this.pollUrl, this.linked, this.verified, newSubject, this.message, newPending, errorCode);
    }

    public final boolean isExpired() {
        // A transaction counts as expired from the moment the clock reaches expiresAt, that
        // millisecond included.
        return System.currentTimeMillis() >= this.expiresAt;
    }

    public final AuthTransaction transitionTo(JalsaNoStatus newStatus, String errorCode) {
        // pending stays true only when moving to PENDING from a copy that was already pending. Any
        // other status clears it.
        return copyWith(newStatus, this.subject, newStatus == JalsaNoStatus.PENDING && this.pending, errorCode);
    }

    public final String toString() {
        // Includes only status and generation, so ids and the challenge token stay out of the
        // string.
        return new StringBuilder("JalsaNoTransaction{status=").append(this.status).append(", generation=").append(this.generation).append("}").toString();
    }
}
