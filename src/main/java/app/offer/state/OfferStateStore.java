/*
 * Collects failure diagnostics for one home offer purchase attempt and emits them at most once.
 * The spec constructor seeds an ordered base map of sanitized identifiers and a fresh operation
 * id. While the attempt runs, setStage, setBillingCode and setFailureReason record the current
 * stage, the last nonzero billing code and a vetted reason. buildFailureParams then turns a final
 * outcome string into an immutable event map. The flag field is a latch: once buildFailureParams
 * runs, every later setter and build call does nothing, and the probe constructor sets it up front
 * when either probe succeeded.
 */
package app.offer.state;

import com.fenrivel.haloswan.pay.homeoffer.HomeOfferFailureDiagnostics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import app.callbacks.ProbeResult;

import app.billing2.HomeOfferSpec;

/**
 * One object plays several roles, chosen by kind. (The cache index and disk cache editor roles stand
 * in leftout/app/offer/state/OfferStateStore.java, and so do kind 0, a VPN error dialog over obfuscated
 * dialog and Crashlytics wrappers, and kind 5, which no app code constructs.)
 */
public final class OfferStateStore {
    // Selects which of the merged roles this instance plays.
    public final int kind;
    public final Object first;
    /**
     * In the spec role, holds the last nonzero billing code as a boxed Integer, which setStage
     * clears; in the probe role, it holds the second probe result.
     */
    public Object third;
    public boolean flag;
    public Object second;
    public Object fourth;

    public OfferStateStore(HomeOfferSpec homeOfferSpec) {
        super();
        this.kind = 3;
        this.second = HomeOfferFailureDiagnostics.Stage.PREFLIGHT;
        LinkedHashMap params = new LinkedHashMap();
        this.first = params;
        params.put("source_surface", "HOME_OFFER");
        params.put("storefront", "google_play");
        // Generated once per instance, so every map built from this object carries the same id.
        params.put("operation_id", UUID.randomUUID().toString());
        // With a null spec the map keeps only the three fixed keys; otherwise each spec value
        // passes through sanitize, so a null or malformed field is stored as an empty string
        // rather than left out.
        if(homeOfferSpec != null) {
            params.put("episode_key", OfferStateStore.sanitize(homeOfferSpec.episodeId));
            params.put("play_product_id", OfferStateStore.sanitize(homeOfferSpec.planId));
            params.put("play_base_plan_id", OfferStateStore.sanitize(homeOfferSpec.productId));
            params.put("play_offer_id", OfferStateStore.sanitize(homeOfferSpec.priceText));
            params.put("offer_tag", OfferStateStore.sanitize(homeOfferSpec.currencyCode));
            params.put("promotion_id", OfferStateStore.sanitize(homeOfferSpec.billingPeriod));
            params.put("recommendation_type", OfferStateStore.sanitize(homeOfferSpec.replacementKind));
            params.put("user_type", OfferStateStore.sanitize(homeOfferSpec.subtitle));
            params.put("subscription_kind", OfferStateStore.sanitize(homeOfferSpec.footer));
        }
    }

    public OfferStateStore(String s, ProbeResult firstResult, ProbeResult secondResult, String s1) {
        this.kind = 6;
        this.first = s;
        this.second = firstResult;
        this.third = secondResult;
        this.fourth = s1;
        // When either probe succeeded, this sets the latch up front, so buildFailureParams returns
        // an empty map and the setters do nothing.
        this.flag = firstResult.success || secondResult.success;
    }

    /**
     * Codes outside the listed set, such as 9 or -4, fall through to "unknown".
     */
    public static String billingCodeName(int v) {
        switch(v) {
            case -3: {
                return "service_timeout";
            }
            case -2: {
                return "feature_not_supported";
            }
            case -1: {
                return "service_disconnected";
            }
            case 0: {
                return "ok";
            }
            case 1: {
                return "user_cancelled";
            }
            case 2: {
                return "service_unavailable";
            }
            case 3: {
                return "billing_unavailable";
            }
            case 4: {
                return "item_unavailable";
            }
            case 5: {
                return "developer_error";
            }
            case 6: {
                return "error";
            }
            case 7: {
                return "item_already_owned";
            }
            case 8: {
                return "item_not_owned";
            }
            case 12: {
                return "network_error";
            }
            default: {
                return "unknown";
            }
        }
    }

    // Keeps only short identifier-like values; anything else becomes empty.
    public static String sanitize(String s) {
        // Example: "monthly_v2" passes unchanged, while "2 months" (it has a space) or any value
        // over 80 characters becomes an empty string.
        if (s != null && s.matches("[A-Za-z0-9_.:-]{1,80}")) {
            return s;
        }
        return "";
    }

    public synchronized void setBillingCode(int v) {
        // Zero is ignored, so a success code never overwrites an earlier failure code; a later
        // nonzero code does replace the previous one.
        if(!this.flag && v != 0) {
            this.third = v;
        }
    }

    public synchronized Map buildFailureParams(String s) {
        if(this.flag) {
            return Collections.EMPTY_MAP;
        }
        // The latch is set before the outcome checks, so even a LAUNCHED or HANDED_OFF call uses
        // up the single report.
        this.flag = true;
        if("LAUNCHED".equals(s) || "HANDED_OFF".equals(s)) {
            return Collections.EMPTY_MAP;
        }
        // Copies the base map so the seeded identifiers stay untouched and their insertion order
        // is kept.
        Map params = new LinkedHashMap<>((LinkedHashMap) this.first);
        boolean userCancelled;
        if("CANCELLED".equals(s) || "ABANDONED".equals(s)) {
            userCancelled = true;
        }
        else {
            Integer code = (Integer) this.third;
            userCancelled = code != null && code.intValue() == 1;
        }
        // Example: outcome OFFER_MISSING with billing code 1 gives user_cancelled, while ABANDONED
        // always gives operation_cancelled, whatever the code.
        params.put("reason", ("ABANDONED".equals(s) ? "operation_cancelled" : (userCancelled ? "user_cancelled" : "prelaunch_failed")));
        // Lowercased with Locale.ROOT so the result does not depend on the device locale; for
        // example, PREFLIGHT becomes preflight.
        params.put("stage", ((HomeOfferFailureDiagnostics.Stage) this.second).name().toLowerCase(Locale.ROOT));
        params.put("error_domain", ((Integer) this.third != null ? "google_play" : "home_offer"));
        Integer billingCode = (Integer) this.third;
        String errorCode;
        // Precedence for error_code is the billing code name first, then the reason from
        // setFailureReason, then a mapping of the outcome. Example: code 7 gives
        // item_already_owned; with no code, reason timeout gives timeout; with neither, outcome
        // INVALID_SPEC gives invalid_spec.
        if(billingCode != null) {
            errorCode = OfferStateStore.billingCodeName(billingCode);
        }
        else {
            errorCode = (String) this.fourth;
            if(errorCode == null) {
                // A null outcome is handled before the switch, because switching on a null String
                // throws NullPointerException.
                if(s == null) {
                    errorCode = "unknown";
                }
                else {
                    switch(s) {
                        case "REVALIDATION_FAILED":
                            errorCode = "revalidation_failed";
                            break;
                        case "STALE_IDENTITY":
                            errorCode = "identity_or_eligibility_changed";
                            break;
                        case "INVALID_SPEC":
                            errorCode = "invalid_spec";
                            break;
                        case "PRICE_UNAVAILABLE":
                            errorCode = "price_unavailable";
                            break;
                        case "OFFER_MISSING":
                            errorCode = "offer_missing";
                            break;
                        case "CANCELLED":
                            errorCode = "cancelled";
                            break;
                        case "PREFLIGHT_FAILED":
                            errorCode = "preflight_failed";
                            break;
                        case "OFFER_AMBIGUOUS":
                            errorCode = "offer_ambiguous";
                            break;
                        case "ABANDONED":
                            errorCode = "operation_cancelled";
                            break;
                        case "PRODUCT_UNAVAILABLE":
                            errorCode = "product_unavailable";
                            break;
                        case "TERMS_CHANGED":
                            errorCode = "terms_changed";
                            break;
                        default:
                            errorCode = "operation_failed";
                            break;
                    }
                }
            }
        }
        params.put("error_code", errorCode);
        Integer code = (Integer) this.third;
        if(code != null) {
            // Stored as a Long; for example, code 12 becomes 12L next to error_code network_error.
            params.put("billing_code", code.longValue());
        }
        // The caller gets a read-only view, and any later call returns the empty map instead.
        return Collections.unmodifiableMap(params);
    }

    public synchronized void setStage(HomeOfferFailureDiagnostics.Stage stage) {
        if(this.flag) {
            return;
        }
        // Moving to a new stage drops the code and reason recorded for the previous stage, so each
        // is reported only against the stage where it occurred.
        this.second = stage;
        this.third = null;
        this.fourth = null;
    }

    public synchronized void setFailureReason(String s) {
        if(this.flag) {
            return;
        }
        // Only the listed reasons are kept, and any other text, such as "network", is stored as
        // unknown, so error_code stays within a fixed vocabulary.
        switch(s) {
            case "preflight_expired":
            case "superseded":
            case "timeout":
            case "presentation_ended":
            case "internal_exception":
            case "product_unavailable":
            case "eligibility_changed":
            case "activity_unavailable":
            case "cancelled":
            case "identity_changed":
            case "product_ambiguous":
            case "replacement_unavailable":
                break;
            default:
                s = "unknown";
                break;
        }
        this.fourth = s;
    }
}
