package com.fenrivel.haloswan.pay.access;

import com.fenrivel.haloswan.StandInHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenrivel.haloswan.AppRunner;
import com.fenrivel.haloswan.pay.PayHost;
import com.fenrivel.haloswan.ui.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.BackendServer;

/**
 * The grant's answers: 202 ENTITLEMENT_PENDING asks again after retry_after_seconds
 * (at least 10 s);
 * 403 NO_ENTITLEMENT stops asking for 30 minutes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PayHost.DeviceApp.class)
public class GrantAnswersTest {
    static final String GRANTS = "/api/v1/vpn-access/grants";

    @After
    public void stop() {
        BackendServer.stop();
    }

    @Test
    public void pendingIsAskedAgainAfterItsWaitAndNoEntitlementIsNot() throws Exception {
        StandInHost.startBackend("pay.json", "{\"pending_devices\": {\"" + PayHost.DEVICE_ID + "\": 5}}");
        AppRunner runner = new AppRunner();
        runner.launch(20000, MainActivity.class);
        runner.runUntil(500, null);
        int first = BackendServer.count(GRANTS);
        assertTrue(first >= 1);
        // Pending: asked again (after the wait, held to at least 10 s); the answer is now a refusal.
        Files.write(new File(System.getProperty("backend.dir"), "pay.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        runner.runUntil(30000, null);
        assertEquals(first + 1, BackendServer.count(GRANTS));
        // Refused: no grant, and no new request for a long while.
        runner.runUntil(120000, null);
        assertEquals(first + 1, BackendServer.count(GRANTS));
        assertFalse(VpnAccessGrantManager.INSTANCE.hasValidGrant());
    }
}
