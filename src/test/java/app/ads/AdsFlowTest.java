package app.ads;

import com.fenrivel.haloswan.StandInHost;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenrivel.haloswan.AppRunner;
import com.fenrivel.haloswan.MiscHost;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.VpnTestHost;
import com.fenrivel.haloswan.pay.PayHost;
import com.fenrivel.haloswan.ui.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import com.google.android.ump.UserMessagingPlatform;
import java.util.List;

import backend.BackendServer;

/** Ad start and consent, slots, loading, showing, revenue and analytics, through the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsFlowTest {
    private final AppRunner runner = new AppRunner();

    @org.junit.Before
    public void freshProcess() {
        MiscHost.freshProcess();
    }

    @After
    public void stopBackend() {
        BackendServer.stop();
        System.clearProperty("backend.dir");
    }

    static List<String> events() {
        List<String> names = new ArrayList<>();
        for (FirebaseAnalytics.Event event : FirebaseAnalytics.events.toArray(new FirebaseAnalytics.Event[0])) {
            names.add(event.name);
        }
        return names;
    }

    /** The stand-in's full-screen ads shown so far (its dialog says "Test ad"). */
    static int adsShown() {
        int n = 0;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (AppRunner.findText(dialog.getWindow().getDecorView(), "Test ad") != null) n++;
        }
        return n;
    }

    /** From the launcher to the main screen, a location picked on the location screen, and through a connect and a disconnect (IKEv2): the ads of the splash, the connect and the disconnect. */
    static int[] adsThroughAConnect() throws Exception {
        VpnTestHost host = new VpnTestHost();
        host.launch();
        host.runUntil(10000, () -> !app.teltetor.VpnManager.getInstance().serverList.isEmpty());
        int splash = adsShown();
        host.pickLocation("Singapore");
        host.tapConnect(true);
        assertTrue(host.runUntil(15000, () -> host.status().equals(host.main().getString(R.string.main_connected))));
        host.run(3000);
        int connect = adsShown() - splash;
        host.main().findViewById(R.id.layoutConnect).performClick();
        assertTrue(host.runUntil(15000, () -> host.status().equals(host.main().getString(R.string.main_disconnected))));
        return new int[] {splash, connect, adsShown() - splash - connect};
    }

    @Test
    public void adSdkStartsAfterConsentWithTheNormalSlots() throws Exception {
        StandInHost.startBackend();
        Activity main = runner.launch(20000, MainActivity.class);
        // The splash showed the stand-in's ad once, then the main screen came.
        assertEquals(1, adsShown());
        assertTrue(events().containsAll(Arrays.asList("vpn_ad_sdk_init", "admob_ad_sdk_init", "vpn_ad_sdk_init_success", "admob_ad_sdk_init_success")));
        assertTrue(main.getSharedPreferences("devicePrefs", 0).getBoolean("first_init_sdk_v7", false));
        assertTrue(UserMessagingPlatform.getConsentInformation(main).canRequestAds());
        assertTrue(AdManager.getInstance().normalConfigs.get(0).adName.startsWith("normal:"));
    }

    /**
     * Unpaid, started with the backend answering: the splash, the connect ("homeToConnect", once
     * the service is connected) and the disconnect ("homeToDisconnect") each show one ad; a shown
     * interstitial's paid event is logged.
     */
    @Test
    @Config(shadows = VpnTestHost.ShadowVpnBuilder.class, application = StandInHost.App.class)
    public void connectAndDisconnectShowTheirAds() throws Exception {
        assertArrayEquals(new int[] {1, 1, 1}, adsThroughAConnect());
        assertTrue(events().contains("app_ad_show_paid"));
    }

    /** Paid access (the backend's grant for this device): no ad on the way. */
    @Test
    @Config(shadows = VpnTestHost.ShadowVpnBuilder.class, application = PayHost.DeviceApp.class)
    public void paidAccessShowsNoAd() throws Exception {
        StandInHost.startBackend("pay.json", "{\"entitled_devices\": [\"" + PayHost.DEVICE_ID + "\"]}");
        assertArrayEquals(new int[] {0, 0, 0}, adsThroughAConnect());
        assertTrue(app.teltetor.VpnManager.getInstance().isPaidAccess());
    }

    /** An app-open ad, once closed and once failing to show (its screen closing): the slot gives it up, so no show reuses it. */
    @Test
    public void anAppOpenAdLeavesItsSlotWhenClosedOrWhenItsShowFails() throws Exception {
        StandInHost.startBackend();
        Activity main = runner.launch(20000, MainActivity.class);
        AdManager manager = AdManager.getInstance();
        for (boolean leave : new boolean[] {false, true}) {
            AdSlot slot = new AdSlot();
            slot.adType = 4;
            slot.adTag = "ca-app-pub-0000000000000000/0000000002";
            manager.loadAd2(main, slot);
            StandInHost.until(runner, () -> slot.adStatus == 2);
            if (leave) main.finish();
            assertTrue(manager.showAd(slot, null));
            runner.runUntil(1000, null);
            assertFalse(manager.isFilled(slot));
        }
    }

    /** loadAd2's retry rules: which slot states load again, by status and age. */
    @Test
    public void reloadRulesFollowTheSlotsStatusAndAge() {
        AdManager manager = AdManager.getInstance();
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // {status, age in s of the time the rule reads, 1 if it loads again}
        long[][] cases = {{3, 10, 0}, {3, 40, 1}, {0, 40, 1}, {1, 60, 0}, {1, 130, 1}, {5, 30, 0}, {5, 70, 1},
                {2, 600, 0}, {2, 3700, 1}, {4, 0, 1}};
        for (long[] c : cases) {
            AdSlot slot = new AdSlot();
            slot.adType = 2;
            slot.adTag = "ca-app-pub-0000000000000000/0000000001";
            slot.adStatus = (int) c[0];
            slot.lastShownTime = slot.loadTime = slot.expireTime = now - c[1] * 1000L;
            manager.loadAd2(context, slot);
            assertEquals("status " + c[0] + " after " + c[1] + " s", c[2] == 1, slot.loadTime >= now);
        }
        // Shown less than a minute ago: not loaded again, whatever the status.
        AdSlot shown = new AdSlot();
        shown.adType = 2;
        shown.adStatus = 4;
        shown.impressionCount = now - 20_000L;
        manager.loadAd2(context, shown);
        assertEquals(0L, shown.loadTime);
    }
}
