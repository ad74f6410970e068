package app.ui.handlers;

import com.fenrivel.haloswan.pay.SubscriptionRecoveryState;
import com.fenrivel.haloswan.ui.model.SubscriptionInfo;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import app.adapter.TaggedAdapter;
import app.core.BitSetDelegate;
import app.auth.SubscriptionInfo2;
import app.billing.PreflightResult;
import app.collect.Analytics;
import app.core.FeedbackState;
import app.teltetor.CountryRules;
import app.teltetor.TimeUtils;

/**
 * Snapshot of a SubscriptionViewModel2 taken at construction. Its maps are copies wrapped
 * read-only.
 */
public final class SubscriptionState {
    public final String accountId;
    public final BitSetDelegate activeRecord;
    public final String accountKey;
    public final SubscriptionInfo2 action;
    public final Map subscriptionDetails;
    public final PreflightResult errorState;
    public final String priceText;
    public final Map formattedPrices;
    public final FeedbackState errorShown;
    public final boolean hasAction;
    public final boolean action2;

    public SubscriptionState(SubscriptionViewModel2 stepVm) {
        Collections.unmodifiableMap(new EnumMap((Map) stepVm.formattedPrices));
        // new EnumMap(Map) throws IllegalArgumentException for an empty map that is not an
        // EnumMap, so stepVm.offers must be non-empty or itself an EnumMap.
        this.formattedPrices = Collections.unmodifiableMap(new EnumMap((Map) stepVm.offers));
        SubscriptionInfo entitlement = CountryRules.getInstance().subscription;
        this.subscriptionDetails = Collections.unmodifiableMap(Analytics.toMap(entitlement));
        String price;
        // Without an entitlement the price text is "" rather than null.
        if (entitlement == null) {
            price = "";
        } else {
            long yearPriceMicros = entitlement.yearPriceMicros;
            String priceCurrencyCode = entitlement.priceCurrencyCode;
            Locale locale = stepVm.getAppContext().getResources().getConfiguration().getLocales().get(0);
            // The year price in micros goes to formatPrice unscaled and is formatted for the first
            // configured locale.
            price = TimeUtils.formatPrice(BigDecimal.valueOf(yearPriceMicros), priceCurrencyCode, locale);
        }
        this.priceText = price;
        this.action = stepVm.feedbackState.findFeedbackState(stepVm.accountId);
        TaggedAdapter stepAdapter = stepVm.errorState;
        long id = stepVm.accountId;
        BitSetDelegate bitSetDelegate = (BitSetDelegate) stepAdapter.delegate;
        // the stored record only counts when it belongs to the same account
        this.activeRecord = (bitSetDelegate == null || bitSetDelegate.bits != id) ? null : bitSetDelegate;
        // True when a recovery action other than NONE is pending, an upgrade is needed, or a
        // feedback state was found for the account.
        this.hasAction = stepVm.action != SubscriptionRecoveryState.Action.NONE || stepVm.needsUpgrade || this.action != null
            ? true
            : false;
        // The names cross over: accountKey takes statusMessage, and accountId takes accountKey.
        this.accountKey = stepVm.statusMessage;
        this.action2 = stepVm.entitlement;
        this.errorShown = stepVm.errorShown;
        this.errorState = stepVm.preflightCheck;
        this.accountId = stepVm.accountKey;
    }
}
