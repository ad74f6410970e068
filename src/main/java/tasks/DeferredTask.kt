/*
 * Runs work posted to a view's queue, chosen by tag; only tag 25 does anything, and any other tag
 * returns at once. For tag 25 the presenter's state and the view's visibility are first checked
 * against the entry id. Then the view's on-screen rectangle is checked. When the whole offer is on
 * screen, the impression is counted under the frequency limiter's lock and stored in its key-value
 * store, the entry joins the shown set, any pending rating prompt is cleared and the event is
 * logged. A refused or failed count, or an offer that is not fully on screen, hides the view and
 * promotes the fallback offer.
 */
package tasks

import android.graphics.Rect
import android.view.View
import app.media.mp4.KeyValueStore
import app.rating.RatingState
import app.store.EntrySets
import com.fenrivel.haloswan.ui.homeoffer.HomeOfferPresenter
import com.fenrivel.haloswan.ui.rating.RatingPromptPolicy
import offerkey.OfferKey

/**
 * Work deferred to a view's queue; [tag] selects it. 25: the first showing of a home offer
 * (HomeOfferPresenter.refreshUi, receiver the presenter, argument the offer's key) counts the
 * impression for the frequency rule once the whole offer is on screen.
 */
class DeferredTask(
    @JvmField val tag: Int,
    @JvmField val receiver: Any?,
    @JvmField val argument: Any?,
) : Runnable {

    override fun run() {
        when (tag) {
            25 -> {
                val presenter = receiver as HomeOfferPresenter
                val entryId = argument as String
                // The entry id must equal "identityKey:modelKey" of the current offer and must not be
                // in the shown set yet. As a result, each entry is recorded at most once while it
                // stays in that set.
                if (presenter.isOfferAllowed() &&
                    presenter.uiModel != null &&
                    presenter.lastOfferKey != null &&
                    presenter.offerView.visibility == View.VISIBLE &&
                    entryId == presenter.lastOfferKey!!.toFullKey() + ":" + presenter.uiModel!!.serialize() &&
                    !(presenter.homeOfferStore.keySets.shownKeys as HashSet<*>).contains(entryId)
                ) {
                    // Only record the impression when the whole offer view is on screen.
                    val impressionVisibleRect = Rect()
                    // getGlobalVisibleRect returns false when no part of the view is visible. A
                    // rectangle smaller than the view, for example 300 of 400 px high, means the
                    // view is clipped and takes the suppress branch.
                    if (presenter.fitsInLayout(presenter.offerView) &&
                        presenter.offerView.getGlobalVisibleRect(impressionVisibleRect) &&
                        impressionVisibleRect.height() >= presenter.offerView.height &&
                        impressionVisibleRect.width() >= presenter.offerView.width
                    ) {
                        val limiter = presenter.frequencyLimiter
                        val impressionOfferKey = presenter.lastOfferKey!!.toStorageKey()
                        val impressionUiModel = presenter.uiModel!!
                        val impressionId = impressionUiModel.userType
                        val impressionSku = impressionUiModel.episodeId
                        val impressionKey = OfferKey.of(presenter.currentOffer)
                        // Persist the impression counters used by the frequency policy.
                        val recorded = synchronized(limiter) {
                            // While the limiter's `interface` flag is set, nothing is counted and
                            // the offer is hidden as if it had been refused.
                            if (limiter.`interface`) {
                                return@synchronized false
                            }
                            try {
                                val now = System.currentTimeMillis()
                                // An offer the limiter rejects at this time is not counted, so
                                // recorded is false.
                                if (!limiter.isEligible(impressionOfferKey, impressionId, impressionSku, impressionKey, now)) {
                                    return@synchronized false
                                }
                                // The offer key's group is appended to the daily key, and the same
                                // group also goes into the episode group prefix below.
                                val dailyKey = limiter.dailyKey(now, impressionOfferKey) + "." +
                                    (impressionKey.group)
                                val prefix = limiter.episodeGroupKey(
                                    impressionOfferKey,
                                    impressionId,
                                    impressionSku,
                                    impressionKey.group,
                                )
                                // The daily counter, the episode count and the last-shown time are
                                // all written by one putAll call.
                                val updates = HashMap<String, Long>()
                                // A counter with no stored value reads as 0, so the first showing
                                // stores 1. At Long.MAX_VALUE, addExact throws
                                // ArithmeticException, which the catch below turns into a failed
                                // count.
                                updates[dailyKey] = Math.addExact((limiter.context as KeyValueStore).getLong(dailyKey, 0L), 1L)
                                updates["$prefix.count"] =
                                    Math.addExact((limiter.context as KeyValueStore).getLong("$prefix.count", 0L), 1L)
                                updates["$prefix.last_shown_ms"] = now
                                (limiter.context as KeyValueStore).putAll(updates)
                                true
                            } catch (e: RuntimeException) {
                                // The limiter receives the exception, and recorded becomes false,
                                // so the view is hidden below.
                                limiter.disableOnError(e)
                                false
                            }
                        }
                        if (recorded) {
                            val impressionSets: EntrySets = presenter.homeOfferStore.keySets
                            // An entry that was already dismissed is not added to the shown set,
                            // even though its counters were written.
                            if (!(impressionSets.dismissedKeys as HashSet<*>).contains(entryId)) {
                                (impressionSets.shownKeys as HashSet<String>).add(entryId)
                            }
                            // Under RatingState.LOCK, an active rating flow is marked interrupted,
                            // and the pending prompt action and its data are reset.
                            synchronized(RatingState.LOCK) {
                                if (RatingState.active) {
                                    RatingState.interrupted = true
                                }
                                RatingState.pendingAction = RatingPromptPolicy.Action.NONE
                                RatingState.pendingData = null
                            }
                            com.bumptech.glide.c_2.n("home_offer_shown", presenter.uiModel, null)
                        } else {
                            // The count was refused or failed, so the offer is hidden and the
                            // fallback offer takes its place.
                            presenter.offerView.visibility = View.GONE
                            presenter.promoteFallbackOffer()
                        }
                    } else {
                        // The offer is not fully on screen, so it is suppressed with the reason
                        // "insufficient_space" before it is hidden.
                        presenter.suppress(presenter.uiModel, "insufficient_space")
                        presenter.offerView.visibility = View.GONE
                        presenter.promoteFallbackOffer()
                    }
                }
            }
        }
    }
}
