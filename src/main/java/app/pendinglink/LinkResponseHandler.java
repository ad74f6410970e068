/*
 * Processes a purchase-link server response after it is posted to the link service's mainHandler.
 * It drops the response if it is from another session, or if its install token no longer belongs
 * to the current customer. Otherwise it branches on the HTTP status. For codes 200, 201 and 409 it
 * looks for a conflictReason: a conflict removes the link and reports the owner, while any other
 * such response finishes the link, refreshes offer, subscription, VPN and access state, and may
 * request a token refresh. Server errors keep the link and schedule a retry, and other codes only
 * keep it.
 */
package app.pendinglink;

import android.text.TextUtils;

import app.auth.AuthManager;
import app.billing2.ArgumentMatcher;
import app.billing2.HomeOfferRepository;
import app.billing2.Identity;
import app.billing2.OfferStore;
import app.cache2.CacheEntry;
import app.core.DispatchTask;
import app.core.StartupTask;
import app.dispatch5.TaskDispatcher;
import app.teltetor.VpnManager;

import com.tencent.mmkv.MMKV;
import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.pay.access.VpnAccessGrantManager;
import com.fenrivel.haloswan.pay.homeoffer.HomeOfferAttributionStatus;
import com.fenrivel.haloswan.pay.link.PendingLinkManager;
import com.fenrivel.haloswan.pay.link.PurchaseLinkService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;

import pay.model.AttributionResult;
import pay.model.LinkConflict;
import transport.EventRetryTask;

public final class LinkResponseHandler implements Runnable {
    public final LinkCallback parent;
    public final long sessionId;
    public final String linkId;
    public final String installToken;
    public final int httpCode;
    /**
     * Holds the responseToken passed in by LinkCallback, and is used as the link's source when
     * saving, retrying or relinking.
     */
    public final String source;
    public final String responseBody;
    public final boolean notify;
    /**
     * The tokenStates value this request was made for; removals below are conditional on it, so a
     * different entry stored under the same link id is left in place.
     */
    public final CacheEntry trackingInfo;
    public final Identity attribution;
    public final boolean markCompleted;
    public final String referrerData;
    public final boolean retry;

    public LinkResponseHandler(LinkCallback parent, long sessionId, String linkId, String installToken, int httpCode,
            String source, String responseBody, boolean notify, CacheEntry trackingInfo, Identity attribution,
            boolean markCompleted, String referrerData, boolean retry) {
        this.parent = parent;
        this.sessionId = sessionId;
        this.linkId = linkId;
        this.installToken = installToken;
        this.httpCode = httpCode;
        this.source = source;
        this.responseBody = responseBody;
        this.notify = notify;
        this.trackingInfo = trackingInfo;
        this.attribution = attribution;
        this.markCompleted = markCompleted;
        this.referrerData = referrerData;
        this.retry = retry;
    }

    @Override
    public final void run() {
        // Responses that belong to an outdated session are ignored.
        if (this.sessionId == AuthManager.getInstance().currentGeneration()) {
            // There is no else on the session check, so for a stale session nothing below runs,
            // not even the clearing of pendingTokens.
            LinkCallback linkCallback = this.parent;
            PurchaseLinkService purchaseLinkService = linkCallback.linkService;
            String linkId = this.linkId;
            // The pending-token entry is cleared before the customer check, so it is gone even
            // when the response is then discarded.
            purchaseLinkService.pendingTokens.remove(linkId);
            String installToken = this.installToken;
            // A null install token skips this check; a non-null one must still match the current
            // customer, otherwise nothing else about the link is changed.
            if (installToken != null && !PurchaseLinkService.isCurrentCustomer(installToken)) {
                return;
            }
            int code = this.httpCode;
            String source = this.source;
            String referrerData = this.referrerData;
            String body = this.responseBody;
            boolean notify = this.notify;
            CacheEntry cacheEntry = this.trackingInfo;
            // A 409 whose body has no non-empty conflictReason, for example {}, falls through to
            // the same completion path as 200 and 201.
            if (code == 200 || code == 201 || code == 409) {
                String conflictReason = null;
                String ownerEmail = null;
                // Empty, missing or malformed bodies leave conflictReason null, and an empty
                // string value is also turned into null, so only a non-empty reason selects the
                // conflict branch.
                if (!TextUtils.isEmpty(body)) {
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        if (jsonObject.has("conflictReason")) {
                            conflictReason = jsonObject.optString("conflictReason", null);
                            if (TextUtils.isEmpty(conflictReason)) {
                                conflictReason = null;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                if (conflictReason != null) {
                    // The body is parsed a second time just for ownerEmail, which stays null when
                    // absent or empty and is only read when there is a conflict.
                    if (!TextUtils.isEmpty(body)) {
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            if (jsonObject.has("ownerEmail")) {
                                String optString = jsonObject.optString("ownerEmail", null);
                                if (!TextUtils.isEmpty(optString)) {
                                    ownerEmail = optString;
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    PendingLinkManager.getInstance().removeLink(linkId);
                    linkCallback.linkService.retryCounts.remove(linkId);
                    // Map.remove(key, value) deletes the mapping only if it still points at this
                    // request's entry.
                    if (cacheEntry != null) {
                        ((ConcurrentHashMap) linkCallback.linkService.tokenStates.entries).remove(linkId, cacheEntry);
                    }
                    if (notify) {
                        // The conflict goes to the screens with the owner's email; the epoch of the
                        // link tells a purchase (0) from a restore.
                        final LinkConflict conflict = new LinkConflict(this.sessionId,
                                cacheEntry != null ? cacheEntry.generation : -1L, linkId, ownerEmail);
                        PurchaseLinkService.postToMain(linkCallback.linkService, this.sessionId,
                                () -> EventBus.getDefault().post(conflict));
                    }
                    // The relink check runs whether or not the conflict was reported.
                    PurchaseLinkService.relinkIfStateChanged(linkCallback.linkService, linkId, source, cacheEntry, this.sessionId);
                    return;
                }
                PurchaseLinkService linkService = linkCallback.linkService;
                Identity identity = this.attribution;
                // Attribution is reported only when the request's identity still equals the one
                // built from the current session and the stored link has a non-empty
                // recommendation token.
                if (identity != null && identity.equals(Identity.fromSession())) {
                    LinkInfo linkInfo = PurchaseLinkService.findLinkInfo(linkId);
                    if (linkInfo != null && !TextUtils.isEmpty(linkInfo.recommendationToken)) {
                        String statusName = null;
                        if (body != null) {
                            try {
                                statusName = new JSONObject(body).optString("homeOfferAttributionStatus", null);
                            } catch (Exception ignored) {
                            }
                        }
                        // Matching is exact and case-sensitive: a null body, an unparsable one, a
                        // missing field or an unknown value such as "confirmed" all leave
                        // UNAVAILABLE.
                        HomeOfferAttributionStatus homeOfferAttributionStatus = HomeOfferAttributionStatus.UNAVAILABLE;
                        if ("CONFIRMED".equals(statusName)) {
                            homeOfferAttributionStatus = HomeOfferAttributionStatus.CONFIRMED;
                        } else if ("PENDING".equals(statusName)) {
                            homeOfferAttributionStatus = HomeOfferAttributionStatus.PENDING;
                        } else if ("MISMATCH".equals(statusName)) {
                            homeOfferAttributionStatus = HomeOfferAttributionStatus.MISMATCH;
                        } else if ("TOKEN_INVALID".equals(statusName)) {
                            homeOfferAttributionStatus = HomeOfferAttributionStatus.TOKEN_INVALID;
                        }
                        // The status is computed either way, but the result is posted only when
                        // notify is set.
                        if (notify) {
                            AttributionResult attributionResult = new AttributionResult(homeOfferAttributionStatus, identity);
                            linkService.mainHandler.post(new TaskDispatcher(attributionResult, 13));
                        }
                    }
                }
                // An accepted response ends retry counting for this link.
                linkCallback.linkService.retryCounts.remove(linkId);
                // With markCompleted, the link leaves the pending manager and its id is added to
                // the persisted set under hp_completed_link_ids; otherwise it is saved as pending
                // again with its source and referrer data.
                if (this.markCompleted) {
                    PendingLinkManager.getInstance().removeLink(linkId);
                    Set completedIds = MMKV.defaultMMKV().decodeStringSet("hp_completed_link_ids", new HashSet<>());
                    completedIds.add(linkId);
                    MMKV.defaultMMKV().encode("hp_completed_link_ids", completedIds);
                } else {
                    PurchaseLinkService.savePendingLink(linkId, source, referrerData, notify);
                }
                OfferStore offerStore = OfferStore.getInstance(SwanApplication.appContext);
                // Whether the store had a context for this token is recorded before the list is
                // rewritten, and decides below whether a StartupTask is posted.
                boolean hadContext = offerStore.findByToken(System.currentTimeMillis(), linkId) != null;
                // Load, filter and save run while holding the store's monitor, so other code
                // synchronizing on the same OfferStore cannot write between them.
                synchronized (offerStore) {
                    ArrayList contexts = offerStore.loadContexts(System.currentTimeMillis());
                    contexts.removeIf(new ArgumentMatcher(linkId, 0));
                    offerStore.saveContexts(contexts);
                }
                if (hadContext) {
                    PurchaseLinkService.postToMain(linkCallback.linkService, this.sessionId, new StartupTask(10));
                }
                HomeOfferRepository.getInstance().invalidate();
                SubscriptionCache.getInstance().invalidate();
                VpnManager.getInstance().resetLocks();
                PurchaseLinkService purchaseLinkService3 = linkCallback.linkService;
                // The cached offer tags and their timestamp are reset before fetchOfferTags is
                // called with a callback that ignores its result.
                purchaseLinkService3.cachedOfferTags = null;
                purchaseLinkService3.cachedOfferTagsTime = 0L;
                linkCallback.linkService.fetchOfferTags(helper -> { });
                long sessionId = this.sessionId;
                PurchaseLinkService.postToMain(linkCallback.linkService, sessionId, new DispatchTask(linkId, sessionId, cacheEntry, 12));
                VpnAccessGrantManager.INSTANCE.forceGrantRefresh();
                // Non-null only if this call removed the link's mapping while it still held this
                // request's entry; the follow-up task is posted only in that case, and the retry
                // task receives null otherwise.
                CacheEntry removedEntry = cacheEntry != null
                        && ((ConcurrentHashMap) linkCallback.linkService.tokenStates.entries).remove(linkId, cacheEntry)
                        ? cacheEntry : null;
                if (removedEntry != null) {
                    PurchaseLinkService.postToMain(linkCallback.linkService, sessionId, new TaskDispatcher(removedEntry, 14));
                }
                // The customer is checked again here: a token refresh with a retry task is
                // requested only when the retry flag is set and the install token is non-null and
                // still belongs to the current customer.
                if (this.retry && installToken != null && PurchaseLinkService.isCurrentCustomer(installToken)) {
                    AuthManager.getInstance().refreshTokenIfNeeded(installToken, true,
                            new EventRetryTask(linkCallback, sessionId, installToken, linkId, removedEntry));
                }
                PurchaseLinkService.relinkIfStateChanged(linkCallback.linkService, linkId, source, cacheEntry, sessionId);
                return;
            }
            // For codes other than 200, 201 and 409, codes of 500 and above save the link and
            // schedule a retry with the same arguments. Any other code, for example 202, 302 or
            // 404, only saves the link as pending.
            if (code >= 500) {
                PurchaseLinkService.savePendingLink(linkId, source, referrerData, notify);
                PurchaseLinkService.scheduleRetry(linkCallback.linkService, linkId, source, referrerData, this.retry, notify, installToken);
                return;
            } else {
                PurchaseLinkService.savePendingLink(linkId, source, referrerData, notify);
                return;
            }
        }
    }
}
