/*
 * Collects pricing and offer data for week, month and year plans, one field group per period. Only
 * month and year carry ItemList, trial, intro and saving fields. Week has just a title,
 * description, price, billing period, offer token and offer type.
 */
package com.fenrivel.haloswan.ui.model;

import app.billing2.ItemList;

public class SubscriptionInfo {
    public String userType;

    /**
     * Both start from ItemList.empty() instead of being left null at construction.
     */
    public ItemList monthPricing = ItemList.empty();
    public ItemList yearPricing = ItemList.empty();

    public String monthTitle;
    public String weekTitle;
    public String yearTitle;

    public String monthDesc;
    public String weekDesc;
    public String yearDesc;
    public String priceCurrencyCode;
    public String monthFormattedPrice;
    public String weekFormattedPrice;
    public String yearFormattedPrice;
    public String monthBillingPeriod;
    public String weekBillingPeriod;
    public String yearBillingPeriod;
    public String monthOfferToken;
    public String weekOfferToken;
    public String yearOfferToken;
    public String monthTrialBillingPeriod;
    public String yearTrialBillingPeriod;
    public String monthIntroBillingPeriod;
    public String yearIntroBillingPeriod;
    public String monthIntroFormattedPrice;
    public String yearIntroFormattedPrice;
    public long monthIntroPriceMicros;
    public long monthPriceMicros;
    public long weekPriceMicros;
    public long yearPriceMicros;
    public long yearIntroPriceMicros;
    public long originalPriceMonthMicros;
    public long originalPriceYearMicros;
    public boolean monthHasFreeTrial;
    public boolean yearHasFreeTrial;
    public boolean monthHasIntroDiscount;
    public boolean yearHasIntroDiscount;
    public int monthIntroDiscountPercent;
    public int yearIntroDiscountPercent;
    public int monthIntroBillingCycleCount;
    public int yearIntroBillingCycleCount;
    public String monthOfferType;
    public String weekOfferType;
    public String yearOfferType;
    /**
     * Boxed Integer, so an unset saving stays null, unlike the primitive fields, which default to
     * 0 or false.
     */
    public Integer savePercentMonth;
    public Integer savePercentYear;
    public long saveAmountMonthMicros;
    public long saveAmountYearMicros;
}
