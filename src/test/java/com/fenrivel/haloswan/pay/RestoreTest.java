package com.fenrivel.haloswan.pay;

import com.fenrivel.haloswan.StandInHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenrivel.haloswan.AccountScreens;
import com.fenrivel.haloswan.AppRunner;
import com.fenrivel.haloswan.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.teltetor.VpnManager;
import backend.BackendServer;
import backend.PayRoutes;

import java.util.Collections;

/** Restore with a store that takes payment (TestStore): none owned revokes the plan, an owned purchase is applied. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PayHost.DeviceApp.class)
public class RestoreTest {
    @After
    public void stop() {
        BackendServer.stop();
        PayManager.clientFactory = null;
    }

    @Test
    public void restoreRevokesWhenNothingIsOwnedAndAppliesAnOwnedPurchase() throws Exception {
        PayManager.clientFactory = TestStore::new;
        StandInHost.startBackend();
        AccountScreens s = new AccountScreens();
        Activity plans = PayHost.openPlans(s);
        s.run(2000);
        // A plan applied earlier; the store holds nothing now: restore finds nothing and revokes it.
        VpnManager.getInstance().planKey = "one_year_v2";
        PayHost.tap(plans, plans.getString(R.string.payment_restore));
        s.run(3000);
        assertTrue(AppRunner.visibleTexts(plans).contains(plans.getString(R.string.pay_restore_nothing)));
        assertEquals("", VpnManager.getInstance().planKey);

        // The store holds this device's purchase: restore links it and the device gets access.
        TestStore.owned.add(TestStore.purchase(PayHost.DEVICE_ID, "device:" + PayHost.DEVICE_ID, true));
        PayHost.tap(plans, plans.getString(R.string.payment_restore));
        s.run(5000);
        assertTrue(PayHost.dialogTexts(ShadowDialog.getLatestDialog()).contains(plans.getString(R.string.pay_restore_purchase_success)));
        assertEquals(Collections.singletonList(TestStore.token), PayRoutes.linkedTokens());
        assertTrue(VpnManager.getInstance().isPaidAccess());
    }
}
