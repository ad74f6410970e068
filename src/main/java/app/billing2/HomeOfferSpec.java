/*
 * Holds the purchase parameters taken from a HomeOffer's recommendation, trimmed and tied to an
 * identity. fromOffer builds one from an offer. isComplete checks the required fields.
 * replacementPolicy maps the recommendation type to a HomeOfferPurchaseSpec.ReplacementPolicy.
 * sameAs tells whether two complete specs match field by field.
 */
package app.billing2;

import com.fenrivel.haloswan.pay.homeoffer.HomeOfferPurchaseSpec;

import java.util.Objects;

/**
 * The Identity constructor turns blank fields into null. The String constructor instead puts in
 * defaults capped at 64 characters, which changes what isComplete accepts. The field names do not
 * say what fromOffer puts in them: planId is the Play product id, productId the base plan id,
 * priceText the offer id, currencyCode the offer tag, billingPeriod the promotion id, displayTitle
 * the recommendation token, replacementKind the recommendation type, subtitle the user type and
 * footer the subscription kind (read so by PayManager, OfferStore and OfferStateStore).
 */
public final class HomeOfferSpec {
    public final String planId;
    public final String productId;
    public final String priceText;
    public final String currencyCode;
    public final String billingPeriod;
    public final String displayTitle;
    public final String episodeId;
    public final String replacementKind;
    public final String subtitle;
    public final String footer;
    /**
     * Typed as Object so both constructors can fill it, one with an Identity and the other with a
     * trimmed string; sameAs compares it with equals.
     */
    public final Object identity;

    public HomeOfferSpec(String planId, String productId, String priceText, String currencyCode,
                         String billingPeriod, String displayTitle, String episodeId,
                         String replacementKind, String subtitle, String footer,
                         Identity identity) {
        this.planId = trimOrNull(planId);
        this.productId = trimOrNull(productId);
        this.priceText = trimOrNull(priceText);
        this.currencyCode = trimOrNull(currencyCode);
        this.billingPeriod = trimOrNull(billingPeriod);
        this.displayTitle = trimOrNull(displayTitle);
        this.episodeId = trimOrNull(episodeId);
        this.replacementKind = trimOrNull(replacementKind);
        this.subtitle = trimOrNull(subtitle);
        this.footer = trimOrNull(footer);
        this.identity = identity;
    }

    /** Trims the value, falls back when it is blank and caps the result at 64 characters. */
    public static String trimOrDefault(String raw, String fallback) {
        // fallback must be non-null, because its length is read. "  abc " gives "abc", a blank
        // value gives the fallback, and a 70-character value keeps only its first 64.
        String value = raw != null && !raw.trim().isEmpty() ? raw.trim() : fallback;
        return value.length() <= 64 ? value : value.substring(0, 64);
    }

    public static String trimOrNull(String raw) {
        return raw == null || raw.trim().isEmpty() ? null : raw.trim();
    }

    public static HomeOfferSpec fromOffer(HomeOffer offer, Identity identity) {
        // A null offer or a missing recommendation gives null, not an incomplete spec.
        if (offer == null || offer.recommendation == null) return null;
        return new HomeOfferSpec(
                (String) offer.recommendation.planId,
                (String) offer.recommendation.productId,
                (String) offer.recommendation.priceText,
                (String) offer.recommendation.currencyCode,
                (String) offer.recommendation.billingPeriod,
                offer.recommendationToken,
                offer.episodeId,
                (String) offer.recommendation.replacementKind,
                offer.userType,
                offer.subscriptionKind,
                identity);
    }

    /**
     * subtitle and footer are not required. With the String constructor, planId, productId and
     * replacementKind default to "" and fail this check, while the other fields default to
     * "unknown" and pass.
     */
    public boolean isComplete() {
        return HomeOffer.isNotBlank(planId)
                && HomeOffer.isNotBlank(productId)
                && HomeOffer.isNotBlank(priceText)
                && HomeOffer.isNotBlank(currencyCode)
                && HomeOffer.isNotBlank(billingPeriod)
                && HomeOffer.isNotBlank(displayTitle)
                && HomeOffer.isNotBlank(episodeId)
                && HomeOffer.isNotBlank(replacementKind)
                && identity != null;
    }

    public HomeOfferPurchaseSpec.ReplacementPolicy replacementPolicy() {
        // Only exact, case-sensitive matches count; any other value, including null, gives NONE.
        if ("SWITCH_TO_MONTHLY".equals(replacementKind)) {
            return HomeOfferPurchaseSpec.ReplacementPolicy.DEFERRED;
        }
        if ("UPGRADE_TO_YEARLY".equals(replacementKind)) {
            return HomeOfferPurchaseSpec.ReplacementPolicy.PRORATED;
        }
        return HomeOfferPurchaseSpec.ReplacementPolicy.NONE;
    }

    public boolean sameAs(HomeOfferSpec other) {
        // Incomplete specs never match, not even each other. displayTitle is not compared, while
        // subtitle and footer are, with null equal to null.
        if (other == null || !this.isComplete() || !other.isComplete()) return false;
        return this.identity.equals(other.identity)
                && Objects.equals(this.planId, other.planId)
                && Objects.equals(this.productId, other.productId)
                && Objects.equals(this.priceText, other.priceText)
                && Objects.equals(this.currencyCode, other.currencyCode)
                && Objects.equals(this.billingPeriod, other.billingPeriod)
                && Objects.equals(this.episodeId, other.episodeId)
                && Objects.equals(this.replacementKind, other.replacementKind)
                && Objects.equals(this.subtitle, other.subtitle)
                && Objects.equals(this.footer, other.footer);
    }

    public HomeOfferSpec(String planId, String productId, String priceText, String currencyCode,
                         String billingPeriod, String displayTitle, String episodeId,
                         String replacementKind, String subtitle, String footer,
                         String identity) {
        // Every field ends up non-null here, and each is capped at 64 characters.
        this.planId = trimOrDefault(planId, "");
        this.productId = trimOrDefault(productId, "");
        this.priceText = trimOrDefault(priceText, "unknown");
        this.currencyCode = trimOrDefault(currencyCode, "unknown");
        this.billingPeriod = trimOrDefault(billingPeriod, "unknown");
        this.displayTitle = trimOrDefault(displayTitle, "unknown");
        this.episodeId = trimOrDefault(episodeId, "unknown");
        this.replacementKind = trimOrDefault(replacementKind, "");
        this.subtitle = trimOrDefault(subtitle, "");
        this.footer = trimOrDefault(footer, "unknown");
        this.identity = trimOrDefault(identity, "unknown");
    }
}
