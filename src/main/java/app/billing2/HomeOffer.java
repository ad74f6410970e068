/*
 * Parses one home-offer JSON object into immutable fields and answers whether the offer can be
 * shown as a bottom sheet or as a manage-subscription recovery. Blank or JSON-null strings become
 * null through optNonBlankString, so the eligibility checks treat a missing value and a blank one
 * the same way. An at-risk top-level recovery offer may also carry a second HomeOffer, built from
 * its stagedOffer JSON, with several fields overridden by the parent's values.
 */
package app.billing2;

import org.json.JSONException;
import org.json.JSONObject;

import app.recommendation.FileDirectory;
import app.recovery.ProviderHolder;

public final class HomeOffer {
    /**
     * True only for the nested offer built from a parent's stagedOffer; it adds extra checks in
     * isBottomSheetEligible and stops any further nesting.
     */
    public final boolean fromStagedOffer;
    public final boolean show;
    public final String displayType;
    public final String userType;
    public final boolean sandboxEligible;
    public final String subscriptionKind;
    public final String episodeId;
    public final String recommendationToken;
    public final int maxShowsPerDay;
    public final int dismissCooldownHours;
    public final String repeatPolicy;
    /**
     * Boxed so that null means the key is missing or JSON null; isBottomSheetEligible rejects a
     * staged offer whose value is null.
     */
    public final Integer maxShowsPerEpisode;
    public final Long currentPeriodEndEpochMs;
    public final String reason;
    public final FileDirectory recommendation;
    public final ProviderHolder recoveryAction;
    public final HomeOffer stagedOffer;

    public HomeOffer(JSONObject json, boolean fromStaged) {
        this.fromStagedOffer = fromStaged;
        this.show = json.optBoolean("show", false);
        String placement = optNonBlankString(json, "placement");
        this.displayType = optNonBlankString(json, "displayType");
        this.userType = optNonBlankString(json, "userType");
        String environment = optNonBlankString(json, "environment");
        // Needs both the flag and an environment of exactly "SANDBOX" after trimming; the flag
        // alone gives false.
        this.sandboxEligible = json.optBoolean("sandboxTestPolicyEligible", false)
                && "SANDBOX".equals(environment);
        optNonBlankString(json, "currentPlanId");
        optNonBlankString(json, "currentPlanInterval");
        this.subscriptionKind = optNonBlankString(json, "subscriptionKind");
        this.episodeId = optNonBlankString(json, "episodeId");
        this.recommendationToken = optNonBlankString(json, "recommendationToken");
        this.maxShowsPerDay = json.optInt("maxShowsPerDay", 0);
        this.dismissCooldownHours = json.optInt("dismissCooldownHours", 0);
        this.repeatPolicy = optNonBlankString(json, "repeatPolicy");

        this.maxShowsPerEpisode = json.has("maxShowsPerEpisode") && !json.isNull("maxShowsPerEpisode")
                ? Integer.valueOf(json.optInt("maxShowsPerEpisode")) : null;
        this.currentPeriodEndEpochMs = json.has("currentPeriodEndEpochMs") && !json.isNull("currentPeriodEndEpochMs")
                ? Long.valueOf(json.optLong("currentPeriodEndEpochMs")) : null;
        this.reason = optNonBlankString(json, "reason");

        // recommendation stays null when the key is missing or is not a JSON object, and that
        // alone rules out a bottom sheet.
        JSONObject recommendationJson = json.optJSONObject("recommendation");
        this.recommendation = recommendationJson != null
                ? new FileDirectory(recommendationJson)
                : null;

        // Only these four string fields are read from the action, each trimmed or null.
        JSONObject recoveryActionJson = json.optJSONObject("recoveryAction");
        if (recoveryActionJson == null) {
            this.recoveryAction = null;
        } else {
            ProviderHolder action = new ProviderHolder();
            action.type = optNonBlankString(recoveryActionJson, "type");
            action.messageKey = optNonBlankString(recoveryActionJson, "messageKey");
            action.actionTag = optNonBlankString(recoveryActionJson, "actionTag");
            action.googleProductId = optNonBlankString(recoveryActionJson, "googleProductId");
            this.recoveryAction = action;
        }

        JSONObject stagedOfferJson = json.optJSONObject("stagedOffer");
        HomeOffer resolved = null;
        // Runs only for a top-level offer, so a staged offer never builds its own staged offer.
        // The recovery check reads show, recoveryAction and episodeId, which must already be
        // assigned above this point.
        if (!fromStaged && stagedOfferJson != null
                && this.isManageSubscriptionRecovery()
                && "AT_RISK".equals(this.userType)) {
            try {
                // Re-parsing from text makes a copy, so the puts below do not change the parent's
                // JSON.
                JSONObject stagedJson = new JSONObject(stagedOfferJson.toString());
                // The parent's values override the staged JSON for these keys. In org.json,
                // putting a null removes the key, so a null parent placement or period end leaves
                // the staged offer without one.
                stagedJson.put("show", this.show);
                stagedJson.put("userType", this.userType);
                stagedJson.put("environment", environment);
                stagedJson.put("sandboxTestPolicyEligible", this.sandboxEligible);
                stagedJson.put("placement", placement);
                stagedJson.put("subscriptionKind", this.subscriptionKind);
                stagedJson.put("currentPeriodEndEpochMs", this.currentPeriodEndEpochMs);
                stagedJson.put("maxShowsPerDay", this.maxShowsPerDay);
                // Without a recoveryAction the staged offer can never be a manage-subscription
                // recovery, so it can be shown only as a bottom sheet.
                stagedJson.remove("recoveryAction");
                resolved = new HomeOffer(stagedJson, true);
            } catch (JSONException | RuntimeException ignored) {
                // A staged offer that cannot be built is dropped.
            }
        }
        this.stagedOffer = resolved;
    }

    public final boolean isBottomSheetEligible() {
        if (!this.show) return false;
        // A staged offer also needs maxShowsPerEpisode above zero and displayType BOTTOM_SHEET; a
        // value of 0 or a missing key returns false.
        if (this.fromStagedOffer) {
            Integer maxEpisode = this.maxShowsPerEpisode;
            if (maxEpisode == null || maxEpisode <= 0 || !"BOTTOM_SHEET".equals(this.displayType)) {
                return false;
            }
        }

        // Every offer needs a recommendation with non-blank billing period, plan, product, price
        // and currency, plus a non-blank episodeId and recommendationToken. Any non-blank
        // blockReason rules the offer out.
        if (recommendation == null
                || !isNotBlank(episodeId)
                || !isNotBlank(recommendationToken)
                || !isNotBlank((String) recommendation.billingPeriod)
                || !isNotBlank((String) recommendation.planId)
                || !isNotBlank((String) recommendation.productId)
                || !isNotBlank((String) recommendation.priceText)
                || !isNotBlank((String) recommendation.currencyCode)
                || isNotBlank((String) recommendation.blockReason)) {
            return false;
        }
        return true;
    }

    /** Whether the offer can be shown at all: as a promotion sheet or as a subscription recovery. */
    public final boolean isShowable() {
        return isBottomSheetEligible() || isManageSubscriptionRecovery();
    }

    /**
     * Needs show, a recoveryAction of type MANAGE_SUBSCRIPTION and a non-blank episodeId; the
     * recommendation is not checked here.
     */
    public final boolean isManageSubscriptionRecovery() {
        if (!this.show) {
            return false;
        }

        ProviderHolder recovery = this.recoveryAction;
        if (recovery == null || !"MANAGE_SUBSCRIPTION".equals(recovery.type)) {
            return false;
        }
        return isNotBlank(episodeId);
    }

    /**
     * Returns the trimmed value, or null when the key is missing, JSON null or only whitespace: "
     * x " gives "x", and "   " gives null.
     */
    public static String optNonBlankString(JSONObject json, String key) {
        if (!json.has(key) || json.isNull(key)) {
            return null;
        }

        String value = json.optString(key, null);
        return isNotBlank(value) ? value.trim() : null;
    }

    public static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
