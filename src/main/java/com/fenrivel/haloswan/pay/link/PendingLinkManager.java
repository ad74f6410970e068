/*
 * Keeps a queue of purchase links waiting to be sent, matched by purchase token, in a
 * PendingLinkBuffer and persists it as JSON under one MMKV key. Callers read the list with
 * getLinks, change it with removeLink or mergeLink, and write it back with saveLinks.
 * PurchaseLinkService holds this instance's monitor around that read-merge-save sequence, the same
 * lock the synchronized methods here use. Stored JSON that no longer parses is never overwritten
 * until a copy has been confirmed under a quarantine key.
 */
package com.fenrivel.haloswan.pay.link;

import com.tencent.mmkv.MMKV;

import app.util.PendingLinkBuffer;

import java.util.ArrayList;
import java.util.Iterator;

import app.pendinglink.PendingLink;
import app.pendinglink.PendingLinkStore;

public final class PendingLinkManager {
    /**
     * MMKV key for the serialized list; quarantine keys are built from it plus a hash of the
     * unreadable content.
     */
    private static final String PREF_KEY = "hp_pending_links_json";

    public final PendingLinkBuffer store = new PendingLinkBuffer();
    /**
     * Created lazily by getInstance with double-checked locking; volatile so a thread that sees it
     * non-null also sees it fully constructed.
     */
    public static volatile PendingLinkManager instance;

    /**
     * Result of mergeLink; CONFLICT is also returned when the incoming token is blank, and in that
     * case the list is left untouched.
     */
    public enum MergeStatus {
        ADDED,
        UPDATED,
        UNCHANGED,
        CONFLICT
    }

    public static PendingLinkManager getInstance() {
        if (instance == null) {
            synchronized (PendingLinkManager.class) {
                if (instance == null) instance = new PendingLinkManager();
            }
        }
        return instance;
    }

    /**
     * Synchronized on this instance, the same monitor PurchaseLinkService takes with synchronized
     * (pm), so nested calls from those blocks re-enter the lock.
     */
    public synchronized ArrayList<PendingLink> getLinks() {
        return store.snapshot();
    }

    /**
     * Drops only the first entry whose token equals purchaseToken; a null argument matches
     * nothing, and the list is saved even when nothing was removed.
     */
    public synchronized void removeLink(String purchaseToken) {
        ArrayList<PendingLink> links = getLinks();
        Iterator<PendingLink> it = links.iterator();
        while (it.hasNext()) {
            PendingLink link = it.next();
            if (link.purchaseToken != null && link.purchaseToken.equals(purchaseToken)) {
                it.remove();
                break;
            }
        }
        saveLinks(links);
    }

    /**
     * Not synchronized itself; removeLink and savePendingLink call it while already holding this
     * instance's monitor.
     */
    public void saveLinks(ArrayList<PendingLink> links) {
        // 内存模式下不落盘
        if (store.memoryOnly) {
            return;
        }
        try {
            String nextJson = PendingLinkStore.serialize(links);
            String previousJson = MMKV.defaultMMKV().decodeString(PREF_KEY, null);
            // The stored text is parsed only to prove it is readable; the parsed result is
            // discarded, and a null or empty value skips the check.
            if (previousJson != null && !previousJson.isEmpty()) {
                try {
                    PendingLinkStore.parse(previousJson);
                } catch (IllegalArgumentException e) {
                    // 无法解析的旧数据先隔离保存，隔离失败则不覆盖
                    String quarantineKey = PREF_KEY + "_quarantine_" + PendingLinkBuffer.hashKey(previousJson);
                    // Counts as quarantined when the quarantine key already holds exactly this
                    // text, or when encode reports success; because the key is derived from a hash
                    // of the text, the same unreadable content always lands under the same key.
                    boolean quarantined = previousJson.equals(MMKV.defaultMMKV().decodeString(quarantineKey, null))
                            || MMKV.defaultMMKV().encode(quarantineKey, previousJson);
                    // The value is read back to confirm the copy; if either step fails, the method
                    // returns, leaving the old unreadable JSON in place and the new list kept in
                    // memory only.
                    if (!quarantined || !previousJson.equals(MMKV.defaultMMKV().decodeString(quarantineKey, null))) {
                        return;
                    }
                }
            }
            // Reached only when the old value is absent, parses, or has been confirmed in
            // quarantine.
            MMKV.defaultMMKV().encode(PREF_KEY, nextJson);
        } catch (RuntimeException e) {
            // 落盘失败时仅保留内存中的数据
        }
    }

    /**
     * Finds the first entry with the same token and fills its blank fields from incoming in place.
     * Eight fields are conflict-checked; packageName is only filled. Example: current productId
     * "a" with no offerTag, incoming productId "a" and offerTag "x" gives offerTag "x" and
     * UPDATED. Incoming productId "b" gives CONFLICT with nothing changed. With no matching token,
     * incoming is appended and ADDED is returned.
     */
    public static MergeStatus mergeLink(ArrayList<PendingLink> existing, PendingLink incoming) {
        if (isBlank(incoming.purchaseToken)) return MergeStatus.CONFLICT;
        for (PendingLink current : existing) {
            if (!incoming.purchaseToken.equals(current.purchaseToken)) continue;
            if (isConflicting(current.productId, incoming.productId)
                    || isConflicting(current.externalId, incoming.externalId)
                    || isConflicting(current.offerTag, incoming.offerTag)
                    || isConflicting(current.promotionId, incoming.promotionId)
                    || isConflicting(current.episodeId, incoming.episodeId)
                    || isConflicting(current.recommendationToken, incoming.recommendationToken)
                    || isConflicting(current.googleBasePlanId, incoming.googleBasePlanId)
                    || isConflicting(current.googleOfferId, incoming.googleOfferId)) {
                return MergeStatus.CONFLICT;
            }
            boolean changed = false;
            if (isBlank(current.productId) && !isBlank(incoming.productId)) {
                current.productId = incoming.productId;
                changed = true;
            }
            if (isBlank(current.packageName) && !isBlank(incoming.packageName)) {
                current.packageName = incoming.packageName;
                changed = true;
            }
            if (isBlank(current.externalId) && !isBlank(incoming.externalId)) {
                current.externalId = incoming.externalId;
                changed = true;
            }
            if (isBlank(current.offerTag) && !isBlank(incoming.offerTag)) {
                current.offerTag = incoming.offerTag;
                changed = true;
            }
            if (isBlank(current.promotionId) && !isBlank(incoming.promotionId)) {
                current.promotionId = incoming.promotionId;
                changed = true;
            }
            if (isBlank(current.episodeId) && !isBlank(incoming.episodeId)) {
                current.episodeId = incoming.episodeId;
                changed = true;
            }
            if (isBlank(current.recommendationToken) && !isBlank(incoming.recommendationToken)) {
                current.recommendationToken = incoming.recommendationToken;
                changed = true;
            }
            if (isBlank(current.googleBasePlanId) && !isBlank(incoming.googleBasePlanId)) {
                current.googleBasePlanId = incoming.googleBasePlanId;
                changed = true;
            }
            if (isBlank(current.googleOfferId) && !isBlank(incoming.googleOfferId)) {
                current.googleOfferId = incoming.googleOfferId;
                changed = true;
            }
            // restore only moves from false to true, so a link once marked as a restore stays
            // marked.
            if (!current.restore && incoming.restore) {
                current.restore = true;
                changed = true;
            }
            return changed ? MergeStatus.UPDATED : MergeStatus.UNCHANGED;
        }
        existing.add(incoming);
        return MergeStatus.ADDED;
    }

    /**
     * A blank side counts as unknown, so null versus "x", or "  " versus "x", is not a conflict.
     */
    public static boolean isConflicting(String left, String right) {
        return !isBlank(left) && !isBlank(right) && !left.equals(right);
    }

    /**
     * Whitespace-only strings count as blank, both when conflicts are checked and when fields are
     * filled.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
