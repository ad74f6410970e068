/*
 * Copies the price and offer fields of a SubscriptionInfo into a SharedPreferences editor under
 * keys prefixed with payment_. The constructor captures the subscription and a fetch timestamp.
 * Used as a Consumer, accept receives the editor, chains all puts on it, and adds the timestamp
 * only when it is positive. accept neither commits nor applies, so the caller that owns the editor
 * must do so for the values to persist.
 */
package app.prefs;

import android.content.SharedPreferences;

import com.fenrivel.haloswan.ui.model.SubscriptionInfo;

import java.util.function.Consumer;

public final class SubscriptionPriceWriter implements Consumer {

    /**
     * Source of every written value. It is dereferenced in accept, so a null here throws there.
     */
    public final SubscriptionInfo subscription;
    /**
     * Fetch time in milliseconds. Values of zero or below mean none was given, and
     * payment_fetched_at_ms is then left out of the edit, keeping whatever the store already
     * holds.
     */
    public final long fetchedAtMillis;

    /**
     * Only stores both arguments; nothing is read until accept runs.
     */
    public SubscriptionPriceWriter(SubscriptionInfo subscription, long fetchedAtMillis) {
        this.subscription = subscription;
        this.fetchedAtMillis = fetchedAtMillis;
    }

    /**
     * The argument must be a SharedPreferences.Editor, or the cast throws ClassCastException. The
     * week, month and year fields are written as parallel key groups, each through the put method
     * that matches its type. The two save percentages are nullable and are unboxed here, with null
     * mapped to -1 so that readers find a value rather than a missing key. For example, a null
     * savePercentYear stores payment_year_save_percent = -1, while 40 stores 40.
     */
    @Override
    public final void accept(Object editor) {
        ((SharedPreferences.Editor) editor).putString("payment_week_title", this.subscription.weekTitle).putString("payment_week_desc", this.subscription.weekDesc).putString("payment_week_offer_token", this.subscription.weekOfferToken).putString("payment_week_offer_type", this.subscription.weekOfferType).putString("payment_week_formatted_price", this.subscription.weekFormattedPrice).putString("payment_week_billing_period", this.subscription.weekBillingPeriod).putString("payment_month_title", this.subscription.monthTitle).putString("payment_month_desc", this.subscription.monthDesc).putString("payment_month_offer_token", this.subscription.monthOfferToken).putString("payment_month_offer_type", this.subscription.monthOfferType).putString("payment_month_formatted_price", this.subscription.monthFormattedPrice).putString("payment_month_billing_period", this.subscription.monthBillingPeriod).putString("payment_year_title", this.subscription.yearTitle).putString("payment_year_desc", this.subscription.yearDesc).putString("payment_year_offer_token", this.subscription.yearOfferToken).putString("payment_year_offer_type", this.subscription.yearOfferType).putString("payment_year_formatted_price", this.subscription.yearFormattedPrice).putString("payment_year_billing_period", this.subscription.yearBillingPeriod).putLong("payment_week_price_micros", this.subscription.weekPriceMicros).putLong("payment_month_price_micros", this.subscription.monthPriceMicros).putLong("payment_year_price_micros", this.subscription.yearPriceMicros).putLong("payment_original_price_year_micros", this.subscription.originalPriceYearMicros).putString("payment_price_currency_code", this.subscription.priceCurrencyCode).putBoolean("payment_month_has_free_trial", this.subscription.monthHasFreeTrial).putBoolean("payment_year_has_free_trial", this.subscription.yearHasFreeTrial).putString("payment_month_trial_billing_period", this.subscription.monthTrialBillingPeriod).putString("payment_year_trial_billing_period", this.subscription.yearTrialBillingPeriod).putBoolean("payment_month_has_intro_discount", this.subscription.monthHasIntroDiscount).putBoolean("payment_year_has_intro_discount", this.subscription.yearHasIntroDiscount).putString("payment_month_intro_formatted_price", this.subscription.monthIntroFormattedPrice).putString("payment_year_intro_formatted_price", this.subscription.yearIntroFormattedPrice).putLong("payment_month_intro_price_micros", this.subscription.monthIntroPriceMicros).putLong("payment_year_intro_price_micros", this.subscription.yearIntroPriceMicros).putString("payment_month_intro_billing_period", this.subscription.monthIntroBillingPeriod).putString("payment_year_intro_billing_period", this.subscription.yearIntroBillingPeriod).putInt("payment_month_intro_billing_cycle_count", this.subscription.monthIntroBillingCycleCount).putInt("payment_year_intro_billing_cycle_count", this.subscription.yearIntroBillingCycleCount).putInt("payment_month_intro_discount_percent", this.subscription.monthIntroDiscountPercent).putInt("payment_year_intro_discount_percent", this.subscription.yearIntroDiscountPercent).putInt("payment_month_save_percent", this.subscription.savePercentMonth != null ? this.subscription.savePercentMonth : -1).putInt("payment_year_save_percent", this.subscription.savePercentYear != null ? this.subscription.savePercentYear : -1);
        // only record the fetch time when one was given
        if (this.fetchedAtMillis > 0) {
            ((SharedPreferences.Editor) editor).putLong("payment_fetched_at_ms", this.fetchedAtMillis);
        }
    }
}
