/*
 * Tracks one pending paywall purchase attempt and reports tracking events through a
 * DispatchConsumer. updatePendingEvent replaces the pending PurchaseResponseHandler unless the
 * same attempt, session and version is already pending. handlePurchaseUpdates then matches
 * incoming purchase records against that attempt and emits at most one pending event, marking the
 * attempt reported. Both synchronized methods lock this tracker while reading or changing
 * pendingEvent.
 */
package app.media.mp4;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.billing.DispatchConsumer;
import app.billing.PurchaseRecord;
import app.billing.PurchaseResponseHandler;
import app.billing.TrackingEvent;

/**
 * listener is an entry array, a SparseArray or a DispatchConsumer depending on the constructor
 * used. (The entry-array and SparseArray constructors stand in
 * leftout/app/media/mp4/PaywallEventTracker.java.)
 */
public final class PaywallEventTracker {
	public final Object listener;
	public int secondaryResId;
	public Object pendingEvent;
	public int primaryResId;

	/**
	 * Null becomes an empty string and longer strings are cut to 80 characters, so a 100-character
	 * id keeps characters 0 to 79.
	 */
	public static String truncate(String str) {
		if (str == null) {
			return "";
		}

		final var length = Math.min(str.length(), 80);
		final var str2 = str.substring(0, length);
		return str2;
	}

	public synchronized void updatePendingEvent(String str, String str2, String str3, String str4, String str5, String str6, long j, long j2, int sdk) {
		// When attempt id, session id and session version all match, the existing event is kept,
		// and its reported flag with it.
		if (this.pendingEvent != null && ((PurchaseResponseHandler) this.pendingEvent).attemptId.equals(str) && ((PurchaseResponseHandler) this.pendingEvent).sessionId == j2 && ((PurchaseResponseHandler) this.pendingEvent).sessionVersion == sdk) {
			return;
		}
		// Cleared first, so input rejected below leaves no pending event instead of a stale one.
		this.pendingEvent = null;
		// A new event needs a non-empty attempt id and second string and a positive j; any surface
		// other than "paywall" is stored as HOME_OFFER.
		if (str != null && !str.isEmpty() && str2 != null && !str2.isEmpty() && j > 0) {
			this.pendingEvent = new PurchaseResponseHandler(str, str2, str3, str4, str5, "paywall".equals(str6) ? "PAYWALL" : "HOME_OFFER", j, j2, sdk);
		}
	}

	public void sendPurchaseEvent(PurchaseResponseHandler tracker, String str, String str2, int sdk, String purchaseUpdate) {
		// Set before dispatch, so a consumer that throws still blocks a second report for this
		// attempt.
		tracker.reported = true;
		LinkedHashMap linkedHashMap = new LinkedHashMap();
		linkedHashMap.put("source_surface", "PAYWALL");
		String str3 = tracker.productId;
		linkedHashMap.put("product_id", truncate(str3));
		linkedHashMap.put("play_product_id", truncate(str3));
		linkedHashMap.put("play_base_plan_id", truncate(tracker.basePlanId));
		linkedHashMap.put("play_offer_id", truncate(tracker.offerId));
		String str5 = tracker.lifecycle;
		// Any lifecycle outside the four known values, including null, is reported as unknown.
		if (!"new_user".equals(str5) && !"active".equals(str5) && !"cancelled_but_active".equals(str5) && !"expired".equals(str5)) {
			str5 = "unknown";
		}
		linkedHashMap.put("pre_purchase_lifecycle", str5);
		linkedHashMap.put("storefront", "google_play");
		linkedHashMap.put("reason", str2);
		linkedHashMap.put("billing_code", Integer.toString(sdk));
		linkedHashMap.put("stage", purchaseUpdate);
		// Runtime exceptions from the consumer are dropped so they do not reach the caller.
		try {
			((DispatchConsumer) this.listener).accept(new TrackingEvent(str, linkedHashMap));
		} catch (RuntimeException unused) {
		}
	}

	public synchronized void handlePurchaseUpdates(@androidx.annotation.Nullable PurchaseResponseHandler tracker, long j, int sdk, ArrayList purchasePayloads, boolean z) {
		// When z is true the whole update is ignored.
		if (!z) {
			// Only the stored paywall attempt for this session and version that is not yet
			// reported and has a nonzero launch code is matched.
			if (isPendingEvent(tracker, j, sdk) && !tracker.reported && tracker.launchCode != 0) {
				for (Object next : purchasePayloads) {
					PurchaseRecord purchaseRecord = (PurchaseRecord) next;
					// A record matches when it was made at or after the attempt started and lists
					// the tracked product; the first match decides, with pending sending one event
					// and purchased only marking the attempt reported.
					if (purchaseRecord != null && purchaseRecord.purchaseTime >= tracker.startedAt && purchaseRecord.products.contains(tracker.productId)) {
						if (purchaseRecord.pending) {
							sendPurchaseEvent(tracker, "vpn_in_app_purchase_pending", "pending", 0, "purchase_update");
							return;
						}
						if (purchaseRecord.purchased) {
							tracker.reported = true;
							return;
						}
					}
				}
			}
		}
	}

	public boolean isPendingEvent(PurchaseResponseHandler tracker, long j, int sdk) {
		// Uses identity: a handler with equal contents that is not the stored instance does not
		// count as pending.
		return tracker != null && tracker == this.pendingEvent && tracker.sessionId == j && tracker.sessionVersion == sdk && "PAYWALL".equals(tracker.sourceSurface);
	}

	public PaywallEventTracker(DispatchConsumer dispatchConsumer) {
		this.primaryResId = -1;
		this.listener = dispatchConsumer;
	}
}
