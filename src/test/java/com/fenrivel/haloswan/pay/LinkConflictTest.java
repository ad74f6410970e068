package com.fenrivel.haloswan.pay;

import com.fenrivel.haloswan.StandInHost;
import static org.junit.Assert.assertEquals;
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

import backend.BackendServer;
import backend.PayRoutes;

/** A bought plan whose token the backend holds for another account is not linked; the owner's email shows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PayHost.DeviceApp.class)
public class LinkConflictTest {
    @After
    public void stop() {
        BackendServer.stop();
        PayManager.clientFactory = null;
    }

    @Test
    public void linkConflictShowsTheOwnersEmail() throws Exception {
        PayManager.clientFactory = TestStore::new;
        // The file name and text pair goes into a new backend.dir, and linked_purchases maps the
        // token to its owner.
        StandInHost.startBackend("pay.json", "{\"linked_purchases\": {\"" + TestStore.token + "\": \"owner@example.com\"}}");
        AppRunner runner = new AppRunner();
        runner.launch(20000, com.fenrivel.haloswan.ui.MainActivity.class);
        Activity plans = runner.start(new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class));
        runner.runUntil(3000, null);
        assertTrue(AppRunner.visibleTexts(plans).contains("$29.99 / year"));
        PayHost.tap(plans, plans.getString(R.string.payment_subscribe));
        runner.runUntil(15000, null);

        // One link request reaches the backend, so the refusal is not retried.
        assertEquals(1, BackendServer.count("/api/v1/iap/google/link"));
        assertTrue(PayRoutes.linkedTokens().isEmpty());
        String dialog = String.valueOf(AppRunner.visibleTexts(plans));
        assertTrue(dialog.contains("o***@example.com"));
    }
}
