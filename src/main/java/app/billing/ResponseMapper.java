/*
 * Translates Play Billing BillingResult values into BillingOutcome objects that carry an app error
 * code, a localized message and a retry flag. mapResult checks the purchase sub-response first and
 * then the main response code. buildResult creates synthetic results, and the two name functions
 * feed BillingOutcome.describe.
 */
package app.billing;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.fenrivel.haloswan.R;

/** Maps Play Billing responses to app error codes and user messages. */
public abstract class ResponseMapper {
    /** Maps a billing result; OK and unrecognised responses take the given default error code. */
    public static BillingOutcome mapResult(final Context context, final BillingResult result, final int defaultErrorCode) {
        // The context is used only to load message strings. The OK and USER_CANCELED branches
        // never touch it.
        final int responseCode = result.getResponseCode();
        final int subResponseCode = result.getOnPurchasesUpdatedSubResponseCode();
        final String debugMessage = result.getDebugMessage();
        // Sub-responses take precedence over the main code. An insufficient-funds decline maps to
        // error 16 whatever the response code, and it is never retryable.
        if (subResponseCode == BillingClient.OnPurchasesUpdatedSubResponseCode.PAYMENT_DECLINED_DUE_TO_INSUFFICIENT_FUNDS) {
            return new BillingOutcome(responseCode, subResponseCode, 16,
                    context.getString(R.string.pay_purchase_insufficient_funds), debugMessage, false);
        }
        // Offer ineligibility also gives error 16 and differs from insufficient funds only in its
        // message.
        if (subResponseCode == BillingClient.OnPurchasesUpdatedSubResponseCode.USER_INELIGIBLE) {
            return new BillingOutcome(responseCode, subResponseCode, 16,
                    context.getString(R.string.pay_purchase_offer_ineligible), debugMessage, false);
        }
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // OK carries the caller's default error code and an empty message.
                return new BillingOutcome(responseCode, subResponseCode, defaultErrorCode, "", debugMessage, false);
            case BillingClient.BillingResponseCode.USER_CANCELED:
                // Cancellation uses error 15 with an empty message instead of a localized string.
                return new BillingOutcome(responseCode, subResponseCode, 15, "",
                        debugMessage, false);
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                // The retryable responses are this one, SERVICE_DISCONNECTED, NETWORK_ERROR and
                // -3. Every other branch passes false.
                return new BillingOutcome(responseCode, subResponseCode, 103,
                        context.getString(R.string.pay_google_unavailable), debugMessage, true);
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return new BillingOutcome(responseCode, subResponseCode, 104,
                        context.getString(R.string.pay_google_billing_unavailable_or_restricted), debugMessage, false);
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return new BillingOutcome(responseCode, subResponseCode, 105,
                        context.getString(R.string.pay_purchase_not_exist), debugMessage, false);
            // DEVELOPER_ERROR and ERROR share the default code and the generic unknown message,
            // the same as the default branch.
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                return new BillingOutcome(responseCode, subResponseCode, defaultErrorCode,
                        context.getString(R.string.pay_purchase_unknown), debugMessage, false);
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return new BillingOutcome(responseCode, subResponseCode, 107,
                        context.getString(R.string.pay_already_own_item), debugMessage, false);
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return new BillingOutcome(responseCode, subResponseCode, 100,
                        context.getString(R.string.pay_google_service_disconnection), debugMessage, true);
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return new BillingOutcome(responseCode, subResponseCode, 18,
                        context.getString(R.string.pay_feature_not_support), debugMessage, false);
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                return new BillingOutcome(responseCode, subResponseCode, 102,
                        context.getString(R.string.pay_purchase_timeout), debugMessage, true);
            case -3:
                // SERVICE_TIMEOUT is handled like a network error.
                return new BillingOutcome(responseCode, subResponseCode, 102,
                        context.getString(R.string.pay_purchase_timeout), debugMessage, true);
            // Codes not listed above, such as ITEM_NOT_OWNED (8), land here with the default code
            // and are not retried.
            default:
                return new BillingOutcome(responseCode, subResponseCode, defaultErrorCode,
                        context.getString(R.string.pay_purchase_unknown), debugMessage, false);
        }
    }

    /** Builds a billing result with the given response code and debug message and no sub-response. */
    public static BillingResult buildResult(final int responseCode, final String message) {
        // A null message becomes empty. Sub-response 0 means none, so mapResult on this result is
        // decided only by the response code.
        return BillingResult.newBuilder()
                .setResponseCode(responseCode)
                .setDebugMessage(message != null ? message : "")
                .setOnPurchasesUpdatedSubResponseCode(0)
                .build();
    }

    /**
     * Names for diagnostics. Any code not listed gives "UNKNOWN_" followed by the code.
     */
    public static String responseCodeName(final int code) {
        // For example, 12 gives NETWORK_ERROR and 9, which is not listed, gives UNKNOWN_9.
        switch (code) {
            case -3: return "SERVICE_TIMEOUT";
            case -2: return "FEATURE_NOT_SUPPORTED";
            case -1: return "SERVICE_DISCONNECTED";
            case 0: return "OK";
            case 1: return "USER_CANCELED";
            case 2: return "SERVICE_UNAVAILABLE";
            case 3: return "BILLING_UNAVAILABLE";
            case 4: return "ITEM_UNAVAILABLE";
            case 5: return "DEVELOPER_ERROR";
            case 6: return "ERROR";
            case 7: return "ITEM_ALREADY_OWNED";
            case 8: return "ITEM_NOT_OWNED";
            case 12: return "NETWORK_ERROR";
            default: return "UNKNOWN_" + code;
        }
    }

    /**
     * Any code not listed gives "UNKNOWN_" followed by the code.
     */
    public static String subResponseCodeName(final int code) {
        // For example, 2 gives USER_INELIGIBLE and 3 gives UNKNOWN_3.
        switch (code) {
            case 0: return "NO_APPLICABLE_SUB_RESPONSE_CODE";
            case 1: return "PAYMENT_DECLINED_DUE_TO_INSUFFICIENT_FUNDS";
            case 2: return "USER_INELIGIBLE";
            default: return "UNKNOWN_" + code;
        }
    }
}
