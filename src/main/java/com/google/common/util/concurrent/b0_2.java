package com.google.common.util.concurrent;

import android.database.Cursor;

import app.callbacks.JsonUtils;
import app.callbacks.VpnUtils;

import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.db.AppDatabase;
import com.fenrivel.haloswan.ui.model.FirebaseServerResult;
import com.fenrivel.haloswan.ui.model.HaloServer;

import java.util.concurrent.Callable;

/**
 * The server list's local sources, each read off the main thread. Kind 1 reads the list the last
 * fetch cached in swan_cache2 (null when nothing is cached), kind 2 the time of that cache (null
 * when none), and kind 3 the bundled list of the assets (ik_cache.json or vl_cache.json with
 * key_cache.json).
 */
public final class b0_2 implements Callable {
    public final int kind;

    public b0_2(int kind) {
        this.kind = kind;
    }

    @Override
    public Object call() throws Exception {
        switch (kind) {
            case 1: {
                AppDatabase db = AppDatabase.getInstance(SwanApplication.getInstance());
                // The newest row of type "server": data holds the server list as JSON and key the
                // key the list came with.
                try (Cursor cursor = db.query("SELECT time, data, key FROM swan_cache2 WHERE type = ? ORDER BY time DESC LIMIT 1", new Object[]{"server"})) {
                    if (!cursor.moveToFirst() || cursor.isNull(1)) {
                        return null;
                    }
                    FirebaseServerResult result = new FirebaseServerResult();
                    result.apiSavedAtMs = cursor.getLong(0);
                    result.clientKey = cursor.isNull(2) ? null : cursor.getString(2);
                    result.haloServers = JsonUtils.fromJsonList(HaloServer.class, cursor.getString(1));
                    return result.haloServers == null ? null : result;
                }
            }
            case 2: {
                AppDatabase db = AppDatabase.getInstance(SwanApplication.getInstance());
                try (Cursor cursor = db.query("SELECT MAX(time) FROM swan_cache2 WHERE type = ?", new Object[]{"server"})) {
                    return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
                }
            }
            default:
                return VpnUtils.loadCachedServers();
        }
    }
}
