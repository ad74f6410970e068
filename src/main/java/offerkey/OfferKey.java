package offerkey;

import app.billing2.HomeOffer;

import com.fenrivel.haloswan.pay.homeoffer.HomeOfferDisplayPolicy;

/**
 * The display limits of one home offer, as the frequency limiter (app.base.TypedHolder) reads them:
 * the repeat mode (ONCE_PER_EPISODE, DAILY or COOLDOWN), the shows allowed per day, the cooldown
 * after a dismissal, the shows allowed per episode (null means no cap) and the counter group.
 */
public final class OfferKey {
    public final String frequency;
    public final int dailyLimit;
    public final int cooldownHours;
    public final Integer maxCount;
    public final HomeOfferDisplayPolicy.Group group;

    public OfferKey(String frequency, int dailyLimit, int cooldownHours, Integer maxCount,
            HomeOfferDisplayPolicy.Group group) {
        this.frequency = frequency;
        this.dailyLimit = dailyLimit;
        this.cooldownHours = cooldownHours;
        this.maxCount = maxCount;
        this.group = group;
    }

    public static OfferKey of(HomeOffer offer) {
        return new OfferKey(offer.repeatPolicy, offer.maxShowsPerDay, offer.dismissCooldownHours,
                offer.maxShowsPerEpisode, HomeOfferDisplayPolicy.groupOf(offer));
    }
}
