package app.collect;

import android.content.Context;
import android.os.Bundle;

import app.billing2.ItemList;
import app.callbacks.VpnAnalytics;

import com.android.billingclient.api.ProductDetails;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.http.model.HttpResponseBodyKind;
import com.fenrivel.haloswan.pay.TierResolver;
import com.fenrivel.haloswan.ui.model.SubscriptionInfo;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.math.BigDecimal;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * The outcome of each attempt of a request to the app's backend, for analytics.
 */
public abstract class Analytics {

    /**
     * A short label for an attempt's outcome: "success", or what failed (the error's kind first,
     * then the body's).
     */
    public static String resultCode(HttpResponseBodyKind bodyKind, Throwable error, boolean success) {
        if (success) {
            return "success";
        }
        if (error instanceof SSLException) {
            return "ssl";
        }
        if (error instanceof UnknownHostException) {
            return "dns";
        }
        if (error instanceof SocketTimeoutException) {
            return "timeout";
        }
        if (bodyKind == HttpResponseBodyKind.EMPTY) {
            return "empty_body";
        }
        if (bodyKind == HttpResponseBodyKind.NON_JSON) {
            return "non_json";
        }
        if (bodyKind == HttpResponseBodyKind.TOO_LARGE) {
            return "too_large";
        }
        if (bodyKind == HttpResponseBodyKind.JSON) {
            return "json_business";
        }
        if (error instanceof IOException) {
            return "io";
        }
        return "unknown";
    }

    /**
     * Logs one attempt of a request (scene "device", "short_free", "remote"...): its number, its
     * outcome, the HTTP status (0 without a response), how long it took and whether it succeeded
     * after a retry.
     */
    public static void logRequestResult(String scene, int attempt, String result, int httpCode, long costMs, boolean recovered) {
        Bundle bundle = new Bundle();
        bundle.putString("request_scene", scene == null ? "" : scene);
        bundle.putLong("request_attempt", attempt);
        bundle.putString("request_result", result);
        bundle.putLong("request_http_code", httpCode);
        bundle.putLong("request_cost_time", costMs);
        bundle.putLong("request_recovered", recovered ? 1L : 0L);
        VpnAnalytics.logEventWithDomain(bundle, "vpn_request_result");
    }

    /**
     * The pricing phases of an offer as shown on the plans screen, one "price / period" each
     * (home_offer_price_phase), joined by ", ". Example: "$1.99 / month, $9.99 / month".
     */
    public static String formatPrice(Context context, ItemList pricing) {
        StringBuilder sb = new StringBuilder();
        for (Object item : pricing.items) {
            ProductDetails.PricingPhase phase = (ProductDetails.PricingPhase) item;
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(context.getString(R.string.home_offer_price_phase, phase.getFormattedPrice(),
                    formatPeriod(context, phase.getBillingPeriod())));
        }
        return sb.toString();
    }

    /**
     * An ISO 8601 billing period as text: P1W and P7D "week", P1M "month", P1Y and P12M "year",
     * other month counts "N months"; anything else is shown as given.
     */
    public static String formatPeriod(Context context, String period) {
        String p = period == null ? "" : period.trim();
        switch (p) {
            case "P1W":
            case "P7D":
                return context.getString(R.string.pay_week);
            case "P1M":
                return context.getString(R.string.pay_month);
            case "P1Y":
            case "P12M":
                return context.getString(R.string.pay_year);
            default:
                if (p.matches("P\\d+M")) {
                    return context.getString(R.string.pay_months, Integer.parseInt(p.substring(1, p.length() - 1)));
                }
                return p;
        }
    }

    /** The server's price labels by tier; a tier without a label is left out. */
    public static Map<TierResolver.Tier, String> tierPrices(SubscriptionInfo info) {
        EnumMap<TierResolver.Tier, String> prices = new EnumMap<>(TierResolver.Tier.class);
        if (info == null) {
            return prices;
        }
        String[] labels = {info.weekFormattedPrice, info.monthFormattedPrice, info.yearFormattedPrice};
        TierResolver.Tier[] tiers = {TierResolver.Tier.WEEK, TierResolver.Tier.MONTH, TierResolver.Tier.YEAR};
        for (int i = 0; i < tiers.length; i++) {
            if (labels[i] != null && !labels[i].isEmpty()) {
                prices.put(tiers[i], labels[i]);
            }
        }
        return prices;
    }

    /**
     * The terms of an offer as the user saw them (its formatted phases), kept to tell whether the
     * terms changed before the purchase.
     */
    public static String offerSignature(Context context, ItemList pricing) {
        return formatPrice(context, pricing);
    }

    /** An amount in the given currency, formatted for the locale; without a valid currency code, the plain number. */
    public static String formatPrice(BigDecimal amount, String currencyCode, Locale locale) {
        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        try {
            format.setCurrency(Currency.getInstance(currencyCode));
        } catch (RuntimeException e) {
            return amount.toPlainString();
        }
        return format.format(amount);
    }
}
