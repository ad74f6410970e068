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

/**
 * Snapshot of a SubscriptionViewModel2 taken at construction. Its maps are copies wrapped
 * read-only.
 */
public final class SubscriptionState {
    /** Key of the home offer's terms, "" without one. */
    public final String offerKey;
    /** The page's error record (message in target) when it belongs to the current account. */
    public final BitSetDelegate activeRecord;
    public final String statusMessage;
    public final FeedbackState feedback;
    public final Map subscriptionDetails;
    public final PreflightResult preflightCheck;
    public final String priceText;
    /** Price labels by tier. */
    public final Map formattedPrices;
    /** Play offers by tier; a tier without one cannot be bought. */
    public final Map offers;
    public final boolean errorShown;
    /** A flow, an upgrade or a feedback is pending: the plans and buttons wait. */
    public final boolean hasAction;
    public final SubscriptionInfo2 entitlement;

    public SubscriptionState(SubscriptionViewModel2 stepVm) {
        this.formattedPrices = Collections.unmodifiableMap(new EnumMap((Map) stepVm.formattedPrices));
        // Both maps of the view model are EnumMaps, so copying an empty one works.
        this.offers = Collections.unmodifiableMap(new EnumMap((Map) stepVm.offers));
        SubscriptionInfo entitlement = CountryRules.getInstance().subscription;
        this.subscriptionDetails = Collections.unmodifiableMap(Analytics.tierPrices(entitlement));
        String price;
        // Without an entitlement the price text is "" rather than null.
        if (entitlement == null) {
            price = "";
        } else {
            long yearPriceMicros = entitlement.yearPriceMicros;
            String priceCurrencyCode = entitlement.priceCurrencyCode;
            Locale locale = stepVm.getApplication().getResources().getConfiguration().getLocales().get(0);
            // The year price in micros is scaled to currency units (scale 6) and formatted for the
            // first configured locale.
            price = Analytics.formatPrice(BigDecimal.valueOf(yearPriceMicros, 6), priceCurrencyCode, locale);
        }
        this.priceText = price;
        this.feedback = stepVm.feedbackFor(stepVm.accountId);
        TaggedAdapter stepAdapter = stepVm.errorState;
        long id = stepVm.accountId;
        BitSetDelegate bitSetDelegate = (BitSetDelegate) stepAdapter.getDelegate();
        // the stored record only counts when it belongs to the same account
        this.activeRecord = (bitSetDelegate == null || bitSetDelegate.getLongValue() != id) ? null : bitSetDelegate;
        // True when a recovery action other than NONE is pending, an upgrade is needed, or a
        // feedback state was found for the account.
        this.hasAction = stepVm.action != SubscriptionRecoveryState.Action.NONE || stepVm.upgradeFlag || this.feedback != null
            ? true
            : false;
        this.statusMessage = stepVm.statusMessage;
        this.entitlement = stepVm.entitlement;
        this.errorShown = stepVm.errorShown;
        this.preflightCheck = stepVm.preflightCheck;
        this.offerKey = stepVm.accountKey;
    }
}
