package app.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;

import com.fenrivel.haloswan.AppRunner;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.StandInHost;
import com.fenrivel.haloswan.ui.MainActivity;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.ui.model.HaloServerTitle;

import app.teltetor.VpnManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Best location: a connect tap with no location chosen pings the servers and picks the fastest. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInHost.App.class)
public class BestLocationTest {
    @After
    public void stop() {
        StandInHost.stopBackend();
    }

    @Test
    public void connectOnTheBestLocationPingsAndPicksTheServers() throws Exception {
        AppRunner runner = new AppRunner();
        MainActivity main = (MainActivity) runner.launch(20000, MainActivity.class);
        VpnManager manager = VpnManager.getInstance();
        StandInHost.until(runner, () -> manager.serverList != null && !manager.serverList.isEmpty());
        main.findViewById(R.id.layoutConnect).performClick();
        StandInHost.until(runner, () -> manager.getUsefulServers().size() > 0);

        HaloServerTitle smart = (HaloServerTitle) manager.titleMap.get("smart");
        assertEquals(smart, manager.currentTitle);
        // The six free servers answered their pings (the stand-in's port); at most smartNodesMax
        // (5 in the stand-in's remote config) are picked.
        assertEquals(6, smart.haloServers.size());
        assertEquals(5, smart.usefulHaloServers.size());
        for (HaloServer server : smart.haloServers) {
            assertEquals(2, server.pingResult2);
            assertTrue(server.pingDelayTime > 0);
        }
    }
}
