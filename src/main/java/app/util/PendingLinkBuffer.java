/*
 * Lazily loads the pending purchase links from MMKV into one list, which snapshot hands out, and
 * hashKey turns link content into a hex SHA-256 key.
 */
package app.util;

import com.tencent.mmkv.MMKV;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import app.pendinglink.PendingLink;
import app.pendinglink.PendingLinkStore;

/** The in-memory list of pending purchase links, loaded once from hp_pending_links_json. */
public final class PendingLinkBuffer {
    private static final String PREF_KEY = "hp_pending_links_json";

    public boolean memoryOnly;
    private ArrayList<PendingLink> links;

    /**
     * Loads only on the first call; after that it returns the same list object, so all callers
     * share it and see each other's changes.
     */
    public synchronized ArrayList<PendingLink> snapshot() {
        if (links == null) {
            ArrayList<PendingLink> loaded = new ArrayList<>();
            try {
                String json = MMKV.defaultMMKV().decodeString(PREF_KEY, null);
                if (json != null && !json.isEmpty()) {
                    try {
                        loaded = PendingLinkStore.parse(json);
                    } catch (IllegalArgumentException e) {
                        loaded = new ArrayList<>();
                    }
                }
            } catch (RuntimeException e) {
                // Any runtime failure while reaching the store leaves an empty list and sets
                // memoryOnly.
                memoryOnly = true;
            }
            links = loaded;
        }
        return links;
    }

    public static String hashKey(String content) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each of the 32 digest bytes becomes two lowercase hex digits, 64 characters in
                // all; a byte of -1 formats as "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(content.hashCode());
        }
    }
}
