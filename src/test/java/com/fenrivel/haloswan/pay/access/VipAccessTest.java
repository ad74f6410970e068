/*
 * Checks that a device without an entitlement makes one grant request and fetches no VIP list. It
 * must also show the Paris VIP row with the premium label, whose tap opens the payment screen.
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
import com.fenrivel.haloswan.ui.PaymentActivity;
import com.fenrivel.haloswan.ui.ServerGroupActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.BackendServer;

/** An unpaid device asks for the access grant, is refused, and sees the VIP locations locked. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PayHost.DeviceApp.class)
public class VipAccessTest {
    @After
    public void stop() {
        BackendServer.stop();
    }

    @Test
    public void unpaidDeviceSeesLockedVipRowsAndATapOpensThePlans() throws Exception {
        StandInHost.startBackend();
        AppRunner runner = new AppRunner();
        runner.launch(20000, MainActivity.class).findViewById(R.id.layoutSelect).performClick();
        Activity list = runner.runUntil(3000, ServerGroupActivity.class);
        // One more second of looper time lets the grant answer and the list update land before
        // counts and texts are read.
        runner.runUntil(1000, null);

        assertEquals(1, BackendServer.count("/api/v1/vpn-access/grants"));
        // No VIP list request: the refusal keeps the app from asking for the VIP servers.
        assertEquals(0, BackendServer.count("/api/server/short/A/vip/"));
        // The locked row's text is the city, two spaces, then the premium label.
        String locked = "Paris  " + list.getString(R.string.halo_premium_label);
        assertTrue(AppRunner.visibleTexts(list).contains(locked));
        PayHost.tap(list, locked);
        assertTrue(runner.runUntil(1000, PaymentActivity.class) instanceof PaymentActivity);
    }
}
