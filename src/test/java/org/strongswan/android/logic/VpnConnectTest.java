package org.strongswan.android.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.belvetec.ang.service.V2RayVpnService;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.VpnTestHost;
import com.fenrivel.haloswan.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Connecting from the main screen's connect control with the backend stand-in running: a location
 * is chosen, the tap asks for the VPN consent, the state service starts the backend of the
 * server's type, and the screen follows the service's state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnTestHost.ShadowVpnBuilder.class)
public class VpnConnectTest {
    private final VpnTestHost host = new VpnTestHost();

    @After
    public void stop() {
        backend.BackendServer.stop();
    }

    /** IKEv2: connecting, then connected through the charon stand-in (handed the server's pre-shared key) with notification 1999; a second tap disconnects. */
    @Test
    public void ikev2LocationConnectsAndDisconnects() throws Exception {
        host.start();
        VpnTestHost.chooseLocation("Singapore");
        host.tapConnect(true);
        assertEquals(host.main().getString(R.string.main_connecting), host.status());
        VpnStateService service = host.main().vpnServiceConnection.getService();
        assertTrue(host.runUntil(10000, () -> host.status().equals(host.main().getString(R.string.main_connected))));
        assertEquals(VpnStateService.BackendType.STRONGSWAN, service.backendType);
        assertEquals("Singapore", service.currentServer.serverCity);
        assertNotNull(shadowOf(host.notifications()).getNotification(1999));
        java.lang.reflect.Field daemon = CharonVpnService.class.getDeclaredField("daemon");
        java.lang.reflect.Field handed = CharonDaemon.class.getDeclaredField("profile");
        daemon.setAccessible(true);
        handed.setAccessible(true);
        Object charon = daemon.get(host.services.get(CharonVpnService.class).get());
        assertEquals("ike-psk-sg-1", ((profile.VpnProfileData) handed.get(charon)).psk);

        host.main().findViewById(R.id.layoutConnect).performClick();
        assertTrue(host.runUntil(15000, () -> host.status().equals(host.main().getString(R.string.main_disconnected))));
        assertEquals(VpnStateService.State.DISABLED, service.currentState);
        assertNull(shadowOf(host.notifications()).getNotification(1999));
        assertTrue(host.runUntil(3000, () -> !host.services.containsKey(CharonVpnService.class)));
    }

    /**
     * The best location, where every free server is an Xray one without its credentials (the
     * code's reason credential_error): the switcher tries one server after another, then stops and
     * the screen shows off; the Xray service builds its interface without the apps the split-tunnel
     * selection (mode 1) leaves out.
     */
    @Test
    public void bestLocationFailsOverAndLeavesSelectedAppsOut() throws Exception {
        android.content.pm.PackageInfo browser = new android.content.pm.PackageInfo();
        browser.packageName = "com.example.browser";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(browser);
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("settingsPrefs", 0).edit()
                .putInt("settings_app_select_handle", 1)
                .putString("settings_app_selectors", "com.example.browser com.example.absent").commit();
        // As a new process reads the saved selection at start-up (StartupTask).
        app.teltetor.AppSelectorStore.instance = null;
        app.teltetor.AppSelectorStore.getInstance().init(org.robolectric.RuntimeEnvironment.getApplication());
        String list = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/backend/servers.json")));
        host.start("servers.json", list.replaceAll("\"px\": \"[^\"]*\", ", "").replaceAll("(?s)\"st\": \"free\"(.{0,200}?\"pt\": \"IK)", "\"st\": \"vip\"$1"));
        VpnTestHost.chooseLocation("smart");
        host.tapConnect(true);
        assertTrue(host.runUntil(10000, () -> host.main().serverSwitcher.attemptCount >= 2));
        assertEquals(V2RayVpnService.class, host.started.get(0));
        assertTrue(host.states.contains("DISABLED/GENERIC_ERROR/credential_error"));
        assertTrue(VpnTestHost.ShadowVpnBuilder.established.size() >= 1);
        for (VpnTestHost.ShadowVpnBuilder builder : VpnTestHost.ShadowVpnBuilder.established) {
            assertEquals(java.util.Arrays.asList("com.example.browser"), builder.disallowed);
        }
    }

    /** A stop while the service never came up: the connection watchdog ends the teardown at its second poll (5 s). */
    @Test
    public void disconnectIsCompletedByTheWatchdogAtItsSecondPoll() throws Exception {
        VpnStateService service = host.startWithoutServices("Tokyo");
        assertTrue(host.runUntil(10000, () -> service.currentState == VpnStateService.State.CONNECTING));
        host.main().findViewById(R.id.layoutConnect).performClick();
        host.run(4000);
        assertEquals(VpnStateService.State.DISCONNECTING, service.currentState);
        assertTrue(host.runUntil(1500, () -> service.currentState == VpnStateService.State.DISABLED));
        assertEquals(VpnStateService.ErrorState.NO_ERROR, service.errorState);
    }

    /** The same for IKEv2, whose timeout is 15 s. */
    @Test
    public void ikev2ConnectTimeoutEndsInTheFailedState() throws Exception {
        VpnStateService service = host.startWithoutServices("Amsterdam");
        host.run(14000);
        assertEquals(VpnStateService.State.CONNECTING, service.currentState);
        assertTrue(host.runUntil(2000, () -> host.states.contains("DISABLED/UNREACHABLE/null")));
        assertEquals(VpnStateService.BackendType.STRONGSWAN, service.backendType);
    }
}
