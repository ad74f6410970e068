/*
 * Immutable, serializable view model for a home-screen offer, built either as a recovery prompt or
 * as a promotion. fromModel chooses the kind from the offer's recovery flag and copies the shared
 * fields plus the kind-specific slots into a HomeOfferUiModelBuilder. The constructor then runs
 * normalize on each String field, so null and "NULL" become empty, and raises the display limit to
 * at least 1. serialize flattens most fields into a length-prefixed string.
 */
package com.fenrivel.haloswan.ui.homeoffer;

import app.recovery.ProviderHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import app.billing2.HomeOffer;

import app.recommendation.FileDirectory;

public final class HomeOfferUiModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * fromModel picks RECOVERY for manage-subscription recovery offers and PROMOTION for
     * everything else.
     */
    public enum Kind {
        PROMOTION,
        RECOVERY
    }

    public final Kind kind;
    public final String userType;
    public final String displayType;
    public final String episodeId;
    public final String promotionText;
    public final String subscriptionKind;
    public final String headline;
    public final String message;
    public final String detail;
    public final String primaryLabel;
    public final String secondaryLabel;
    public final String footnote;
    public final String caption;
    public final String disclaimer;
    public final String recoveryTitle;
    public final String recoveryMessage;
    public final String recoveryActionLabel;
    /**
     * 0 when the source offer has no period end.
     */
    public final long periodEndEpochMs;
    public final int displayLimit;

    public HomeOfferUiModel(HomeOfferUiModelBuilder builder) {
        this.kind = builder.kind;
        this.userType = normalize(builder.userType);
        this.displayType = normalize(builder.displayType);
        this.episodeId = normalize(builder.episodeId);
        this.promotionText = normalize(builder.promotionText);
        this.subscriptionKind = normalize(builder.subscriptionKind);
        this.headline = normalize(builder.headline);
        this.message = normalize(builder.message);
        this.detail = normalize(builder.detail);
        this.primaryLabel = normalize(builder.primaryLabel);
        this.secondaryLabel = normalize(builder.secondaryLabel);
        this.footnote = normalize(builder.footnote);
        this.caption = normalize(builder.caption);
        this.disclaimer = normalize(builder.disclaimer);
        this.recoveryTitle = normalize(builder.recoveryTitle);
        this.recoveryMessage = normalize(builder.recoveryMessage);
        this.recoveryActionLabel = normalize(builder.recoveryActionLabel);
        this.periodEndEpochMs = builder.periodEndEpochMs;
        // A builder value of 0 or -5 becomes 1; values of 1 and above are kept.
        this.displayLimit = Math.max(1, builder.displayLimit);
    }

    /** Trims the value and maps null or the literal "NULL" to an empty string. */
    public static String normalize(String str) {
        if (str == null) {
            return "";
        }
        // The check is case-insensitive on the trimmed text, so " null " and "Null" also give
        // empty. Any other value is returned trimmed, e.g. "  abc " becomes "abc".
        if (!str.trim().toUpperCase(Locale.US).equals("NULL")) {
            return str.trim();
        }
        return "";
    }

    public static HomeOfferUiModel fromModel(HomeOffer homeOffer) {
        boolean recovery = homeOffer.isManageSubscriptionRecovery();
        Long l = homeOffer.currentPeriodEndEpochMs;
        String subscriptionKind = homeOffer.subscriptionKind;
        String episodeId = homeOffer.episodeId;
        String displayType = homeOffer.displayType;
        String userType = homeOffer.userType;
        if (recovery) {
            // Recovery offers must carry a recoveryAction, because its fields are read here
            // without a null check.
            ProviderHolder providerHolder = homeOffer.recoveryAction;
            HomeOfferUiModelBuilder builder = new HomeOfferUiModelBuilder(Kind.RECOVERY);
            builder.userType = userType;
            builder.displayType = displayType;
            builder.episodeId = episodeId;
            builder.subscriptionKind = subscriptionKind;
            // A null period end is stored as 0.
            builder.periodEndEpochMs = l != null ? l.longValue() : 0L;
            // Holder slots do not map in order: the message key is the title, the type
            // (MANAGE_SUBSCRIPTION) the message, the action tag the action label and the product
            // id the message.
            builder.recoveryTitle = (String) providerHolder.messageKey;
            builder.recoveryMessage = (String) providerHolder.type;
            builder.recoveryActionLabel = (String) providerHolder.actionTag;
            builder.message = (String) providerHolder.googleProductId;
            return new HomeOfferUiModel(builder);
        }
        FileDirectory promotion = homeOffer.recommendation;
        HomeOfferUiModelBuilder builder = new HomeOfferUiModelBuilder(Kind.PROMOTION);
        builder.userType = userType;
        builder.displayType = displayType;
        builder.episodeId = episodeId;
        // Only promotions copy the recommendation token. Recovery models keep whatever the builder
        // holds for promotionText.
        builder.promotionText = homeOffer.recommendationToken;
        builder.subscriptionKind = subscriptionKind;
        builder.periodEndEpochMs = l != null ? l.longValue() : 0L;
        // Without a recommendation, the headline through the secondary label stay as the builder
        // left them. They hold the recommended product, base plan, offer, offer tag and promotion
        // id.
        if (promotion != null) {
            builder.headline = (String) promotion.planId;
            builder.message = (String) promotion.productId;
            builder.detail = (String) promotion.priceText;
            builder.primaryLabel = (String) promotion.currencyCode;
            builder.secondaryLabel = (String) promotion.billingPeriod;
        }
        return new HomeOfferUiModel(builder);
    }

    /** Encodes the model as length-prefixed segments ("length:value"). */
    public final String serialize() {
        ArrayList<String> arrayList = new ArrayList<>();
        // The first segment joins the kind, user type and episode id with colons, and the length
        // prefix keeps it parseable anyway. For example, PROMOTION, "new" and "" give
        // "14:PROMOTION:new:". promotionText, subscriptionKind and displayLimit are not written.
        arrayList.add(this.kind + ":" + this.userType + ":" + this.episodeId);
        arrayList.add(this.displayType);
        arrayList.add(this.headline);
        arrayList.add(this.message);
        arrayList.add(this.detail);
        arrayList.add(this.primaryLabel);
        arrayList.add(this.secondaryLabel);
        arrayList.add(this.footnote);
        arrayList.add(this.caption);
        arrayList.add(this.disclaimer);
        arrayList.add(this.recoveryTitle);
        arrayList.add(this.recoveryMessage);
        arrayList.add(this.recoveryActionLabel);
        // The period end is written in decimal, e.g. 0 becomes "1:0".
        arrayList.add(Long.toString(this.periodEndEpochMs));
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = arrayList.iterator();
        while (it.hasNext()) {
            String str = it.next();
            // Segments are concatenated with no separator. Each prefix counts chars, so an empty
            // field is written as "0:".
            sb.append(str.length());
            sb.append(':');
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * Null or whitespace-only text counts as blank. Unlike normalize, the literal "NULL" is not
     * treated as blank.
     */
    public static boolean isBlank(String str) {
        if (str == null) {
            return true;
        }
        return str.trim().isEmpty();
    }
}
