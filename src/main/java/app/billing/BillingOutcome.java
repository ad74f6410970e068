/*
 * Holds what ResponseMapper derives from a Play Billing result: the raw response and sub-response
 * codes, the app error code, a user message and whether the failure may be retried.
 */
package app.billing;

/** Immutable mapped result for purchases calls. */
public final class BillingOutcome {
    public final int responseCode; public final int subResponseCode; public final int errorCode; public final String message;
    public final boolean retryable; public final String debugMessage;

    public BillingOutcome(final int responseCode, final int subResponseCode, final int errorCode, final String message,
                          final String debugMessage, final boolean retryable) {
        this.responseCode = responseCode;
        this.subResponseCode = subResponseCode;
        this.errorCode = errorCode;
        this.message = message;
        this.retryable = retryable;
        // A null debug message is stored as an empty string, so readers need no null check.
        this.debugMessage = debugMessage != null ? debugMessage : "";
    }

    /** Diagnostic text with the response and sub-response names and the retryable flag. */
    public final String describe() {
        // For example, response 12 and sub-response 0 with retryable set give
        // response=12(NETWORK_ERROR) subResponse=0(NO_APPLICABLE_SUB_RESPONSE_CODE)
        // retryable=true.
        return "response=" + responseCode + "(" + ResponseMapper.responseCodeName(responseCode) + ")"
                + " subResponse=" + subResponseCode + "(" + ResponseMapper.subResponseCodeName(subResponseCode) + ")"
                + " retryable=" + retryable;
    }
}
