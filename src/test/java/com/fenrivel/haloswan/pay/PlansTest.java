package com.fenrivel.haloswan.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.fenrivel.haloswan.AppRunner;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.ui.PaymentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/** Issue 10 on this machine: no Play store, so the plans screen shows the store's outcome and restore can't reach it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PayHost.DeviceApp.class)
public class PlansTest {
    @After
    public void stop() {
        BackendServer.stop();
    }

    @Test
    public void plansShowTheStoresOutcomeAndRestoreCannotReachIt() throws Exception {
        PayHost.startBackend();
        AppRunner runner = new AppRunner();
        runner.launch(20000, com.fenrivel.haloswan.ui.MainActivity.class);
        Activity plans = runner.start(new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class));
        runner.runUntil(3000, null);
        String unavailable = plans.getString(R.string.pay_google_billing_unavailable_or_restricted);
        assertTrue(AppRunner.visibleTexts(plans).contains(unavailable));
        assertFalse(plans.findViewById(R.id.btnSubscribe).isEnabled());

        PayHost.tap(plans, plans.getString(R.string.payment_restore));
        runner.runUntil(3000, null);
        assertTrue(AppRunner.visibleTexts(plans).contains(unavailable));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog != null && dialog.isShowing() && PayHost.dialogTexts(dialog).contains(plans.getString(R.string.pay_restore_purchase_success)));
        assertEquals(0, BackendServer.count("/api/v1/iap/google/link"));
    }
}
