/*
 * Without a TestStore factory, the plans screen is opened from the profile's Get Premium as a
 * person would open it. The screen must show the store-unavailable text and a disabled subscribe
 * button. A restore must end the same way, with no success dialog and no link call.
 */
package com.fenrivel.haloswan.pay;

import com.fenrivel.haloswan.StandInHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import backend.BackendServer;

/** On this machine there is no Play store, so the plans screen shows the store's outcome and restore can't reach it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PayHost.DeviceApp.class)
public class PlansTest {
    @After
    public void stop() {
        BackendServer.stop();
    }

    @Test
    public void plansFromTheProfileShowTheStoresOutcomeAndRestoreCannotReachIt() throws Exception {
        // Called with no files, so backend.dir stays as the test set it.
        StandInHost.startBackend();
        AccountScreens s = new AccountScreens();
        Activity plans = PayHost.openPlans(s);
        s.run(3000);
        String unavailable = plans.getString(R.string.pay_google_billing_unavailable_or_restricted);
        assertTrue(AppRunner.visibleTexts(plans).contains(unavailable));
        // Subscribing is blocked while the store can't be reached.
        assertFalse(plans.findViewById(R.id.btnSubscribe).isEnabled());

        // Restore tries the store, which can't be reached: it ends with the store's outcome, nothing restored.
        PayHost.tap(plans, plans.getString(R.string.payment_restore));
        // This is checked straight after the tap, before any looper time, so the restoring text
        // appears at once.
        assertTrue(AppRunner.visibleTexts(plans).contains(plans.getString(R.string.pay_restore_purchasing)));
        s.run(3000);
        assertTrue(AppRunner.visibleTexts(plans).contains(unavailable));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The test passes when there is no dialog, when the dialog is hidden, or when the dialog
        // lacks the restore-success text.
        assertFalse(dialog != null && dialog.isShowing() && PayHost.dialogTexts(dialog).contains(plans.getString(R.string.pay_restore_purchase_success)));
        // No purchase was sent for linking.
        assertEquals(0, BackendServer.count("/api/v1/iap/google/link"));
    }
}
