/*
 * Process-wide holder for purchase preflight work. One lazily created instance keeps the
 * PayManager, a main-looper Handler and the app package name, and a shared atomic counter is kept
 * alongside it. hasTierMismatch compares the tier of an existing subscription against the tier
 * being bought.
 */
package app.billing;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.auth.SubscriptionInfo2;
import app.util.AppUtils;

import com.fenrivel.haloswan.pay.PayManager;
import com.fenrivel.haloswan.pay.TierResolver;

import java.util.concurrent.atomic.AtomicLong;

public final class PreflightCoordinator {

    public static final AtomicLong nextId = new AtomicLong();
    public static volatile PreflightCoordinator instance;
    public final PayManager billing;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final String packageName;

    public PreflightCoordinator(Application application) {
        this.billing = PayManager.getInstance(application);
        this.packageName = application.getPackageName();
    }

    /**
     * The tier comes from the product id first; only when that yields null does the plan interval
     * text (YEARLY, MONTHLY or WEEKLY, case ignored) decide. An unresolved tier never counts as a
     * mismatch, so an interval of DAILY returns false.
     */
    public static boolean hasTierMismatch(SubscriptionInfo2 subscription, TierResolver.Tier currentTier) {
        TierResolver.Tier subTier = AppUtils.parseTier(subscription.providerProductId);
        if (subTier == null && !TextUtils.isEmpty(subscription.planInterval)) {
            if ("YEARLY".equalsIgnoreCase(subscription.planInterval)) {
                subTier = TierResolver.Tier.YEAR;
            } else if ("MONTHLY".equalsIgnoreCase(subscription.planInterval)) {
                subTier = TierResolver.Tier.MONTH;
            } else if ("WEEKLY".equalsIgnoreCase(subscription.planInterval)) {
                subTier = TierResolver.Tier.WEEK;
            }
        }
        return subTier != null && subTier != currentTier;
    }

    public static PreflightCoordinator getInstance(Application application) {
        // Double-checked locking: the volatile field makes the published instance visible to other
        // threads, and calls after the first ignore their application argument.
        if (instance == null) {
            synchronized (PreflightCoordinator.class) {
                if (instance == null) {
                    instance = new PreflightCoordinator(application);
                }
            }
        }
        return instance;
    }
}
