package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.database.Cursor;
import android.net.Uri;

import backend.BackendServer;

import com.fenrivel.haloswan.AppRunner;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.StandInHost;
import com.fenrivel.haloswan.db.AppDatabase;
import com.fenrivel.haloswan.ui.MainActivity;
import com.fenrivel.haloswan.ui.ServerGroupActivity;
import com.fenrivel.haloswan.ui.model.HaloServer;

import app.http.request.RequestCall;
import app.teltetor.VpnManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The server list at start-up: from the backend stand-in (and cached), else from the cache, else
 * from the bundled assets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInHost.App.class)
public class ServerListTest {
    @After
    public void stop() {
        StandInHost.stopBackend();
    }

    /**
     * Takes a raw List and casts each element to HaloServer, keeping list order. Any other element
     * type throws ClassCastException.
     */
    static List<String> names(List servers) {
        List<String> names = new ArrayList<>();
        for (Object server : servers) names.add(((HaloServer) server).serverName);
        return names;
    }

    static String cachedList() {
        // Reads the data column of the first 'server' row in swan_cache2. The try-with-resources
        // closes the cursor on every path.
        try (Cursor cursor = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).query("SELECT data FROM swan_cache2 WHERE type = 'server'", null)) {
            // Gives "" when there is no row, so a contains check fails instead of throwing.
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    @Test
    public void startFetchesTheFreeServersFromTheBackendAndCachesThem() throws Exception {
        AppRunner runner = new AppRunner();
        runner.launch(20000, MainActivity.class);
        VpnManager manager = VpnManager.getInstance();
        // The null test comes first because serverList is null until a source fills it.
        StandInHost.until(runner, () -> manager.serverList != null && !manager.serverList.isEmpty());

        List<String> requests = BackendServer.requests();
        // The device request must appear in the log before the short server-list request.
        assertTrue(requests.indexOf("GET /api/device/") < requests.indexOf("GET /api/server/short/A/"));
        // The VIP servers of the stand-in's list are left out; the groups start with "smart".
        assertEquals(Arrays.asList("New York 1", "Frankfurt 1", "Tokyo 1", "London 1", "Singapore 1", "Amsterdam 1"), names(manager.serverList));
        // The first key in titleMap's iteration order must be "smart".
        assertEquals("smart", manager.titleMap.keySet().iterator().next());
        // connectStep records the source: 1 here after the backend, 4 after the cache refresh
        // below, 3 after the assets in the next test.
        assertEquals(1, manager.connectStep);
        // The cache write can land after the list appears, so wait for it separately.
        StandInHost.until(runner, () -> cachedList().contains("Frankfurt 1"));
        assertTrue(cachedList().contains("Frankfurt 1"));

        // With the stand-in stopped, the location screen's refresh takes the list from the cache.
        BackendServer.stop();
        runner.current.findViewById(R.id.layoutSelect).performClick();
        Activity screen = runner.runUntil(1000, ServerGroupActivity.class);
        shadowOf(screen).clickMenuItem(R.id.actionRefresh);
        StandInHost.until(runner, () -> manager.connectStep == 4);
        assertEquals(4, manager.connectStep);
        // The cache gives back the same six servers the backend gave.
        assertEquals(6, manager.serverList.size());
    }

    @Test
    public void freshInstallWithoutTheBackendUsesTheAssets() throws Exception {
        // Stopped before launch, so the start-up fetch gets no reply and no cache exists yet.
        BackendServer.stop();
        AppRunner runner = new AppRunner();
        runner.launch(20000, MainActivity.class);
        VpnManager manager = VpnManager.getInstance();
        StandInHost.until(runner, () -> manager.serverList != null && !manager.serverList.isEmpty());

        assertEquals(Arrays.asList("Singapore 1", "Amsterdam 1"), names(manager.serverList));
        assertEquals(3, manager.connectStep);
        // A server loaded from the assets has openFixCache set to 1.
        assertEquals(1, ((HaloServer) manager.serverList.get(0)).openFixCache);
    }

    /** A query value with "+", "&", "=", "#" or a space reaches the server as it is (URL-encoded on the way). */
    @Test
    public void queryValuesReachTheServerAsTheyAre() {
        HashMap<String, String> params = new HashMap<>();
        params.put("key", "a+b&c=d#e f");
        // The call is only built, never executed, so the unreachable port 1 doesn't matter.
        RequestCall call = new RequestCall(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1", "/api/server/short/A/", params);
        String sent = call.newCall(call.baseUrl + call.buildQuery(params), null, null).request().url().toString();
        // Unencoded, "&" and "=" would split the value into another parameter and "#" would start
        // a fragment. The decoded value matches only if each is encoded.
        assertEquals("a+b&c=d#e f", Uri.parse(sent).getQueryParameter("key"));
    }
}
