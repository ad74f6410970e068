package com.fenrivel.haloswan.streaming;

import com.fenrivel.haloswan.ui.model.HaloServerShort;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The expiry of a server list reply ("exp", epoch seconds) given to its servers.
 */
public final class ServerExpiry {
    private ServerExpiry() {
    }

    /**
     * Each server whose serviceAccess has no expiry of its own gets the entry's "exp", else the
     * reply's. An expiry that is missing, not a number or not after nowSec is not given. The list
     * holds the parsed entries of data in the same order.
     */
    public static void attach(Object exp, JSONArray data, List list, long nowSec) {
        if (list == null) {
            return;
        }
        long replyExp = toSeconds(exp);
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            if (!(item instanceof HaloServerShort)) {
                continue;
            }
            HaloServerShort server = (HaloServerShort) item;
            long entryExp = replyExp;
            JSONObject entry = data == null ? null : data.optJSONObject(i);
            if (entry != null && entry.has("exp")) {
                entryExp = toSeconds(entry.opt("exp"));
            }
            if (entryExp <= nowSec || server.serviceAccess == null || server.serviceAccess.expiresAt > 0) {
                continue;
            }
            server.serviceAccess.expiresAt = entryExp;
        }
    }

    private static long toSeconds(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }
}
