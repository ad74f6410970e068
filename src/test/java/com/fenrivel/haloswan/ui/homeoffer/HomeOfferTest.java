package com.fenrivel.haloswan.ui.homeoffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fenrivel.haloswan.AppRunner;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.pay.PayHost;
import com.fenrivel.haloswan.pay.PayManager;
import com.fenrivel.haloswan.pay.TestStore;
import com.fenrivel.haloswan.ui.MainActivity;
import com.fenrivel.haloswan.ui.PaymentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.BackendServer;

/**
 * Issue 11: the main screen asks the backend for its home offer, has it priced by the store
 * (TestStore sells the offer), and its action opens the plans with the offer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PayHost.DeviceApp.class)
public class HomeOfferTest {
    @After
    public void stop() {
        BackendServer.stop();
        PayManager.clientFactory = null;
    }

    @Test
    public void offerIsLoadedPricedAndItsActionOpensThePlans() throws Exception {
        PayManager.clientFactory = TestStore::new;
        PayHost.startBackend();
        AppRunner runner = new AppRunner();
        MainActivity main = (MainActivity) runner.launch(20000, MainActivity.class);
        runner.runUntil(3000, null);
        assertEquals(1, BackendServer.count("/api/v1/app/home-offer"));
        assertEquals("winback-2026-12", main.homeOfferPresenter.currentOffer.episodeId);
        // The store sells its product, base plan and offer: the banner's model is set.
        assertNotNull(main.homeOfferPresenter.uiModel);

        main.findViewById(R.id.homeSubscriptionOfferAction).performClick();
        runner.runUntil(3000, PaymentActivity.class);
        assertTrue(runner.current instanceof PaymentActivity);
        assertEquals(View.VISIBLE, runner.current.findViewById(R.id.btnHomeOffer).getVisibility());
    }
}
