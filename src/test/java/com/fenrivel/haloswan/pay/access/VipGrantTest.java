/*
 * Runs the app against a backend whose pay.json lists this device as entitled. It then checks that
 * the VIP list is fetched, that the France row can be picked and the main screen shows France -
 * Paris, and that connecting uses a VIP server and shows the disconnect label.
 */
package com.fenrivel.haloswan.pay.access;

import com.fenrivel.haloswan.StandInHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenrivel.haloswan.AppRunner;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.pay.PayHost;
import com.fenrivel.haloswan.ui.MainActivity;
import com.fenrivel.haloswan.ui.ServerGroupActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.BackendServer;

/** A device the backend holds as entitled gets the grant, its VIP list, and connects to a VIP location. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PayHost.DeviceApp.class)
public class VipGrantTest {
    @After
    public void stop() {
        BackendServer.stop();
    }

    @Test
    public void entitledDeviceGetsTheGrantAndConnectsToAVipLocation() throws Exception {
        // entitled_devices holds PayHost.DEVICE_ID, so the backend treats this device as entitled.
        StandInHost.startBackend("pay.json", "{\"entitled_devices\": [\"" + PayHost.DEVICE_ID + "\"]}");
        AppRunner runner = new AppRunner();
        Activity main = runner.launch(20000, MainActivity.class);
        main.findViewById(R.id.layoutSelect).performClick();
        Activity list = runner.runUntil(3000, ServerGroupActivity.class);
        runner.runUntil(1000, null);

        // At least once, since the list may be fetched more than once during these runs.
        assertTrue(BackendServer.count("/api/server/short/A/vip/") >= 1);
        // The VIP location is a location row now, not a locked one.
        assertTrue(AppRunner.visibleTexts(list).contains("France"));
        PayHost.tap(list, "France");
        runner.runUntil(500, null);
        // Picking a location closes the list screen and returns to the main screen.
        assertTrue(list.isFinishing());
        assertTrue(AppRunner.visibleTexts(main).contains("France - Paris"));
        PayHost.tap(main, main.getString(R.string.main_connect));
        runner.runUntil(3000, null);
        // The VPN manager's current title records the server type the connection used.
        assertEquals("vip", app.teltetor.VpnManager.getInstance().currentTitle.serverType);
        assertTrue(AppRunner.visibleTexts(main).contains(main.getString(R.string.main_disconnect)));
    }
}
