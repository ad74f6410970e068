package com.fenrivel.haloswan.ui;

import com.fenrivel.haloswan.StandInHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenrivel.haloswan.VpnTestHost;
import com.fenrivel.haloswan.ui.model.HaloServer;

import app.teltetor.VpnManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

/**
 * Starting a profile by intent: START_PROFILE with the server in VPN_SERVER binds the state
 * service, asks for the VPN consent and starts the named server; a refusal shows the error dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnTestHost.ShadowVpnBuilder.class)
public class VpnProfileControlTest {
    private final VpnTestHost host = new VpnTestHost();

    @After
    public void stop() {
        backend.BackendServer.stop();
    }

    /**
     * The loop keeps the last server whose serverCity equals city, and server stays null when none
     * does; the consent request is whatever the control activity starts for a result within 3000
     * ms.
     */
    private Activity startProfile(String city, boolean grant) throws Exception {
        StandInHost.startBackend();
        MainActivity main = host.launch();
        host.runUntil(10000, () -> !VpnManager.getInstance().serverList.isEmpty());
        HaloServer server = null;
        for (Object item : VpnManager.getInstance().serverList) {
            if (city.equals(((HaloServer) item).serverCity)) server = (HaloServer) item;
        }
        Intent intent = new Intent("org.strongswan.android.action.START_PROFILE");
        intent.setClassName(main, VpnProfileControlActivity.class.getName());
        intent.putExtra("org.strongswan.android.VPN_SERVER", server);
        Activity control = host.runner.start(intent);
        host.runUntil(3000, () -> shadowOf(control).peekNextStartedActivityForResult() != null);
        Intent consent = shadowOf(control).getNextStartedActivityForResult().intent;
        shadowOf(control).receiveResult(consent, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        // Two 300 ms runs, 600 ms in all, let the consent result be handled before the caller
        // inspects the control activity.
        host.run(300);
        host.run(300);
        return control;
    }

    @Test
    public void startProfileIntentStartsTheNamedServer() throws Exception {
        Activity control = startProfile("Amsterdam", true);
        assertTrue(control.isFinishing());
        VpnStateService service = host.main().vpnServiceConnection.getService();
        // The state service reaches CONNECTED after the control activity has finished, so the
        // state is polled for up to 5000 ms.
        assertTrue(host.runUntil(5000, () -> service.currentState == VpnStateService.State.CONNECTED));
        assertEquals("Amsterdam", service.currentServer.serverCity);
        assertTrue(host.started.contains(CharonVpnService.class));
        // The default false makes this fail unless granting consent wrote settings_allow_use_vpn
        // into settingsPrefs.
        assertTrue(control.getSharedPreferences("settingsPrefs", 0).getBoolean("settings_allow_use_vpn", false));
    }

    @Test
    public void refusedConsentShowsTheNotSupportedDialog() throws Exception {
        Activity control = startProfile("Amsterdam", false);
        // The dialog is looked up as the fragment tagged "Dialog"; the next line checks it is
        // actually on screen.
        assertTrue(((VpnProfileControlActivity) control).getSupportFragmentManager().findFragmentByTag("Dialog")
                instanceof VpnProfileControlActivity.NotSupportedErrorDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // An empty host.started means that after a refusal no VPN service was started.
        assertTrue(host.started.isEmpty());
    }
}
