package com.fenrivel.haloswan.pay;

import android.text.TextUtils;

public abstract class TierResolver {

    public enum Tier { WEEK, MONTH, YEAR }

    /**
     * Resolve the tier from a product id string. Returns null for empty / unknown input.
     */
    public static Tier tierOf(String productId) {
        if (TextUtils.isEmpty(productId)) return null;
        // Substring checks run in order week, month, year. Any id containing "week" resolves to
        // WEEK, even if it also contains another of these words.
        if (productId.contains("week") || "one_week_v2".equals(productId)) return Tier.WEEK;
        if (productId.contains("month") || "one_month_v2".equals(productId)
                || "one_month".equals(productId)
                || "monthly".equals(productId)) return Tier.MONTH;
        if (productId.contains("year") || "one_year_v2".equals(productId)
                || "one_year".equals(productId)) return Tier.YEAR;

        // ids with the "subscription_v3:" prefix are matched on the part after the first ':'
        if (productId.startsWith("subscription_v3:")) {
            String pid = productId.substring(productId.indexOf(':') + 1);
            if (pid.endsWith("week"))  return Tier.WEEK;
            if (pid.endsWith("month")) return Tier.MONTH;
            if (pid.endsWith("year"))  return Tier.YEAR;
        }
        return null;
    }

    /** True iff {@code productId} is one of the listed product ids. */
    public static boolean isKnownProductId(String productId) {
        if (TextUtils.isEmpty(productId)) return false;
        if ("one_week_v2".equals(productId)) return true;
        if ("one_month_v2".equals(productId)) return true;
        if ("one_year_v2".equals(productId)) return true;
        if ("one_month".equals(productId)) return true;
        if ("one_year".equals(productId)) return true;
        if ("monthly".equals(productId)) return true;
        return false;
    }

    /**
     * Product id to buy for the given tier; {@code v1} is not used.
     */
    public static String productIdOf(Tier tier, boolean v1) {
        // A null tier throws NullPointerException when the switch runs.
        switch (tier) {
            case WEEK:  return "one_week_v2";
            case MONTH: return "one_month_v2";
            case YEAR:  return "one_year_v2";
        }
        // Reached only if Tier gains a value not listed above.
        return "";
    }
}
