package com.fenrivel.haloswan.pay;

import com.fenrivel.haloswan.StandInHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.fenrivel.haloswan.AccountScreens;
import com.fenrivel.haloswan.AppRunner;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.ui.PaymentActivity;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.BackendServer;
import backend.PayRoutes;

/** With a store that takes payment (TestStore): a plan is bought, acknowledged and linked on the backend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PayHost.DeviceApp.class)
public class BuyTest {
    @After
    public void stop() {
        BackendServer.stop();
        PayManager.clientFactory = null;
    }

    @Test
    public void boughtPlanIsAcknowledgedLinkedAndGrantsAccess() throws Exception {
        // TestStore must be installed before launch so that PayManager makes its store client from
        // this factory.
        PayManager.clientFactory = TestStore::new;
        StandInHost.startBackend();
        AppRunner runner = new AppRunner();
        runner.launch(20000, com.fenrivel.haloswan.ui.MainActivity.class);
        // The plans screen opens over the launched main screen, as an intent from the application
        // context.
        Activity plans = runner.start(new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class));
        runner.runUntil(3000, null);
        assertTrue(AppRunner.visibleTexts(plans).contains("$29.99 / year"));
        // PayHost.tap clicks the nearest clickable view around the subscribe text.
        PayHost.tap(plans, plans.getString(R.string.payment_subscribe));
        // This gives the real-thread round trips of purchase, acknowledge, link and grant up to 15
        // s of looper time.
        runner.runUntil(15000, null);

        assertEquals(1, TestStore.launches);
        // The list holds a single token, so the purchase was acknowledged exactly once.
        assertEquals(Collections.singletonList(TestStore.token), TestStore.acknowledged);
        assertEquals(Collections.singletonList(TestStore.token), PayRoutes.linkedTokens());
        assertTrue(AppRunner.visibleTexts(plans).contains(plans.getString(R.string.pay_purchase_success)));
        // The linked purchase makes the device entitled: the access grant follows.
        assertTrue(BackendServer.count("/api/v1/vpn-access/grants") >= 1);
        assertTrue(com.fenrivel.haloswan.pay.access.VpnAccessGrantManager.INSTANCE.hasValidGrant());
        // The profile shows the bought plan as this device's.
        AccountScreens s = new AccountScreens();
        Activity profile = s.openProfile();
        s.run(1500);
        assertTrue(String.valueOf(s.texts()).contains(profile.getString(R.string.subscription_device_membership, profile.getString(R.string.subscription_plan_year))));
    }
}
