/*
 * Formats subscription billing periods for display and stores a signed plan record. getPeriodLabel
 * matches fixed period codes first, then parses generic month counts, and falls back to a
 * twelve-months label. saveSubscription computes an expiry time, writes the plan and expiry into
 * the "account" preference, then commits the editor.
 */
package subscription2;

import app.base.ComponentBase;
import app.cache.CacheRecord;
import app.prefs.AppPrefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fenrivel.haloswan.R;

import org.strongswan.android.utils.SignUtils;

/**
 * Utility helpers for subscription UI formatting and storage.
 */
public abstract class SubscriptionUtils {

    /**
     * Maps an ISO-8601 billing period such as "P1M" to a display label.
     */
    public static String getPeriodLabel(final Context context, final String planId) {
        if (TextUtils.isEmpty(planId)) {
            return "";
        }
        if ("P1W".equals(planId)) {
            return context.getString(R.string.pay_week);
        }
        if ("P1M".equals(planId)) {
            return context.getString(R.string.pay_month);
        }
        if ("P1Y".equals(planId) || "P12M".equals(planId)) {
            return context.getString(R.string.pay_year);
        }
        // For "P6M" the middle "6" parses to 6 and gives the plural label, and "P01M" parses to 1
        // and gives the singular one. A non-numeric middle such as "PXM" throws, is ignored, and
        // falls through to the fallback.
        if (planId.startsWith("P") && planId.endsWith("M")) {
            try {
                final int months = Integer.parseInt(planId.substring(1, planId.length() - 1));
                if (months == 1) {
                    return context.getString(R.string.pay_month);
                }
                return context.getString(R.string.pay_months, months);
            } catch (Exception ignored) {
            }
        }
        // Any unmatched code, such as a day or week count other than "P1W", shows the
        // twelve-months label.
        return context.getString(R.string.pay_months, Integer.valueOf(12));
    }

    /**
     * Stores the signed plan and its extended expiry under the "account" preference.
     */
    public static void saveSubscription(final Context context, final CacheRecord purchase) {
        final ComponentBase prefs = new AppPrefs(context, 0);
        // leftTime is negative when updatedAt is in the past. Since expires adds it back to now,
        // expires is about updatedAt plus endTime, apart from the gap between the two clock reads.
        long leftTime = purchase.updatedAt - System.currentTimeMillis();
        // Multiplying by 1000L in long avoids int overflow. For "one_year_v2", 31,622,400 seconds
        // becomes 31,622,400,000 ms, which is more than an int can hold. "one_week_v2" gives
        // 691,200,000 ms, and any other tag gives 31 days.
        long endTime = "one_year_v2".equals(purchase.tag)
                ? (long) (366 * 24 * 3600) * 1000L
                : "one_week_v2".equals(purchase.tag)
                ? (long) (8 * 24 * 3600) * 1000L : (long) (31 * 24 * 3600) * 1000L;
        final long expires = System.currentTimeMillis() + leftTime + endTime;
        // The payload has the form "p=<tag>&es=<epoch millis>" and passes through
        // SignUtils.getEData before being stored.
        prefs.putStringPref("account", SignUtils.getEData(String.format("p=%s&es=%s", purchase.tag, expires)));
        synchronized (prefs) {
            SharedPreferences.Editor editor = prefs.getEditor();
            if (editor != null) {
                // Editor.commit writes synchronously on the calling thread and returns only after
                // the write.
                editor.commit();
            }
        }
    }
}
