package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.belvetec.ang.service.V2RayVpnService;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.VpnTestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.strongswan.android.logic.VpnStateService;

/**
 * Connecting over Xray from the main screen with the backend stand-in running: the core (its
 * stand-in) starts and the tunnel probe passes. Apart from the other connect tests, as these leave
 * the core's process-wide state as a real process would have it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnTestHost.ShadowVpnBuilder.class)
public class XrayConnectTest {
    private final VpnTestHost host = new VpnTestHost();

    @After
    public void stop() {
        backend.BackendServer.stop();
        VpnTestHost.ShadowVpnBuilder.establishMs = 0;
    }

    /** Xray (VL): the core starts, the probe passes, connected with notification 1998 saying so; a second tap stops it. */
    @Test
    public void xrayLocationConnectsAndDisconnects() throws Exception {
        host.start();
        VpnTestHost.chooseLocation("New York");
        host.tapConnect(true);
        VpnStateService service = host.main().vpnServiceConnection.getService();
        assertTrue(host.runUntil(15000, () -> host.status().equals(host.main().getString(R.string.main_connected))));
        assertEquals(VpnStateService.BackendType.V2RAY, service.backendType);
        assertEquals("New York", service.currentServer.serverCity);
        host.run(1000);
        android.app.Notification notice = shadowOf(host.notifications()).getNotification(1998);
        assertEquals(host.main().getString(R.string.main_vpn) + " " + host.main().getString(R.string.main_connected),
                notice.extras.getString(android.app.Notification.EXTRA_TITLE));

        host.main().findViewById(R.id.layoutConnect).performClick();
        assertTrue(host.runUntil(15000, () -> host.status().equals(host.main().getString(R.string.main_disconnected))));
        assertNull(shadowOf(host.notifications()).getNotification(1998));
        assertTrue(host.runUntil(3000, () -> !host.services.containsKey(V2RayVpnService.class)));
    }

    /**
     * An Xray service that never comes up: the 12 s timeout ends the attempt as unreachable and the
     * screen shows off; a second tap, with the service coming up, connects.
     */
    @Test
    public void xrayConnectTimeoutEndsInTheFailedStateAndASecondTapConnects() throws Exception {
        VpnStateService service = host.startWithoutServices("Tokyo");
        host.run(11000);
        assertEquals(VpnStateService.State.CONNECTING, service.currentState);
        assertTrue(host.runUntil(2000, () -> host.states.contains("DISABLED/UNREACHABLE/null")));
        assertEquals(VpnStateService.BackendType.V2RAY, service.backendType);
        assertTrue(host.runUntil(2000, () -> host.status().equals(host.main().getString(R.string.main_disconnected))));

        host.startServices = true;
        host.tapConnect(true);
        assertTrue(host.runUntil(15000, () -> host.status().equals(host.main().getString(R.string.main_connected))));
    }

    /** A setup that has not finished 10 s after it began (the interface takes long): the watchdog's reason. */
    @Test
    public void xraySetupPastTenSecondsEndsAsWatchdogTimeout() throws Exception {
        VpnTestHost.ShadowVpnBuilder.establishMs = 6000;
        host.start();
        VpnTestHost.chooseLocation("New York");
        host.tapConnect(true);
        assertTrue(host.runUntil(12000, () -> host.states.contains("DISABLED/GENERIC_ERROR/watchdog_timeout")));
    }
}
