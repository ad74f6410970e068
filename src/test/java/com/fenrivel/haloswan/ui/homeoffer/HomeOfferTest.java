package com.fenrivel.haloswan.ui.homeoffer;

import com.fenrivel.haloswan.StandInHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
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
 * The main screen asks the backend for its home offer, has it priced by the store
 * (TestStore sells the offer) and shows it; its action opens the plans, which launch the offer's
 * purchase. On a phone-sized screen (the banner needs room under the bars).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PayHost.DeviceApp.class, qualifiers = "w360dp-h800dp")
public class HomeOfferTest {
    private final AppRunner runner = new AppRunner();

    /** What a new process starts with (the tests of a class share one): no cached offer, no offer state. */
    @org.junit.Before
    public void freshProcess() {
        com.fenrivel.haloswan.MiscHost.freshProcess();
        app.billing2.HomeOfferRepository.getInstance().invalidate();
        offerstate.OfferContext.INSTANCE.bindAccount(null);
        TestStore.launches = 0;
    }

    @After
    public void stop() {
        BackendServer.stop();
        System.clearProperty("backend.dir");
        PayManager.clientFactory = null;
    }

    private MainActivity launch(String... files) throws Exception {
        PayManager.clientFactory = TestStore::new;
        StandInHost.startBackend(files);
        MainActivity main = (MainActivity) runner.launch(20000, MainActivity.class);
        runner.runUntil(3000, null);
        return main;
    }

    @Test
    public void offerShowsAndItsActionLaunchesThePurchase() throws Exception {
        MainActivity main = launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.homeSubscriptionOffer).getVisibility());

        main.findViewById(R.id.homeSubscriptionOfferAction).performClick();
        runner.runUntil(3000, PaymentActivity.class);
        View buy = runner.current.findViewById(R.id.btnHomeOffer);
        assertEquals(View.VISIBLE, buy.getVisibility());
        buy.performClick();
        runner.runUntil(3000, null);
        assertEquals(1, TestStore.launches);
    }

    /** Closed, the offer stays hidden: on this screen, and on a new main screen of a new process by its stored close time. */
    @Test
    public void closedOfferStaysHiddenByItsFrequencyRule() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.homeSubscriptionOfferClose).performClick();
        runner.runUntil(1000, null);
        assertEquals(View.GONE, main.findViewById(R.id.homeSubscriptionOffer).getVisibility());

        // A new process keeps only what home_offer_frequency stored.
        offerstate.OfferContext.INSTANCE.keySets = new app.store.EntrySets();
        MainActivity again = (MainActivity) runner.start(new Intent(main, MainActivity.class));
        runner.runUntil(3000, null);
        assertEquals(View.GONE, again.findViewById(R.id.homeSubscriptionOffer).getVisibility());
        assertTrue(String.valueOf(offerstate.OfferContext.INSTANCE.suppressionLog.entries).contains("frequency_limit"));
    }

    @Test
    public void noOfferShowsNoBanner() throws Exception {
        MainActivity main = launch("home_offer.json", "{\"show\": false}");
        assertTrue(BackendServer.count("/api/v1/app/home-offer") >= 1);
        assertEquals(View.GONE, main.findViewById(R.id.homeSubscriptionOffer).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.homeEntitlementPending).getVisibility());
    }
}
