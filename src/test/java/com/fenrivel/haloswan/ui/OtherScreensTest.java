/*
 * Runs single screens and app-wide behaviour under Robolectric with native graphics. AppRunner
 * starts activities and runs the main looper, and shows checks visible text. Tests that need HTTP
 * start the backend, which is stopped after each test. Others build activities with Robolectric
 * directly or install fake packages through the package manager shadow. Keys in settingsPrefs are
 * read and written directly to set up or check state.
 */
package com.fenrivel.haloswan.ui;

import com.fenrivel.haloswan.StandInHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.fenrivel.haloswan.AppRunner;
import com.fenrivel.haloswan.MiscHost;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.startup.StartupGateActivity;
import com.fenrivel.haloswan.ui.rating.RatingPromptPolicy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Locale;

import app.teltetor.CountryRules;
import app.teltetor.VpnManager;
import backend.BackendServer;
import net.ip.TorrentClientPackages;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.logic.VpnConfigurator;
import profile.VpnProfileData;

/** About, the app selector, report and rate, web and text pages, the startup gate, the return from the background, the language. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherScreensTest {
    /**
     * Tracks the current screen in runner.current, which shows reads and some tests replace by
     * hand.
     */
    private final AppRunner runner = new AppRunner();
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    /**
     * Looks only at the texts of runner.current, not at other open screens.
     */
    private boolean shows(String text) {
        return AppRunner.visibleTexts(runner.current).contains(text);
    }

    @Test
    public void aboutShowsTheVersionAndTheDevicesMembership() throws Exception {
        StandInHost.startBackend();
        String deviceId = VpnManager.getInstance().settings.deviceId;
        // Links a purchase to this device first, so About has a membership to show; 201 is the
        // created answer.
        assertEquals(201, MiscHost.post("/api/v1/iap/google/link",
                "{\"purchaseToken\":\"about-token\",\"deviceId\":\"" + deviceId + "\",\"subscriptionId\":\"halo_month\"}"));
        runner.start(new Intent(app, AboutActivity.class));
        runner.runUntil(2000, null);
        assertTrue(shows(app.getString(R.string.about_version, "20.2.0")));
        assertTrue(shows(app.getString(R.string.subscription_device_membership, app.getString(R.string.profile_tier_pro))));
        // Exactly one subscriptions request while About loads.
        assertEquals(1, BackendServer.count("/api/v1/app/me/subscriptions"));
    }

    @Test
    public void appSelectorChoiceReachesTheNextConnect() throws Exception {
        // One ordinary app and one package from the known torrent client list; only the first may
        // be offered.
        install("org.example.browser");
        String torrent = (String) TorrentClientPackages.knownClientPackages.iterator().next();
        install(torrent);
        runner.start(new Intent(app, AppSelectorActivity.class));
        runner.current.findViewById(R.id.rbModeOnly).performClick();
        View row = null;
        // The app list fills in after the screen opens, so this polls up to 50 rounds, each a 50
        // ms sleep and a 100 ms looper run.
        for (int i = 0; i < 50 && row == null; i++) {
            Thread.sleep(50);
            runner.runUntil(100, null);
            row = AppRunner.findText(runner.current.getWindow().getDecorView(), "org.example.browser");
        }
        assertNotNull(row);
        // The torrent client is absent from the list.
        assertTrue(AppRunner.findText(runner.current.getWindow().getDecorView(), torrent) == null);
        ((View) row.getParent().getParent()).performClick();
        runner.runUntil(200, null);

        VpnProfileData profile = new VpnProfileData();
        // A new profile picks up the saved choice: only the chosen package, with handling value 2
        // stored in settingsPrefs.
        VpnConfigurator.applyAppSelection(profile);
        assertEquals(VpnProfile.SelectedAppsHandling.SELECTED_APPS_ONLY, profile.selectedAppsHandling);
        assertEquals("org.example.browser", profile.selectedApps);
        assertEquals(2, app.getSharedPreferences("settingsPrefs", 0).getInt("settings_app_select_handle", 0));
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Each fake package requests INTERNET with that permission marked granted.
        info.requestedPermissions = new String[]{"android.permission.INTERNET"};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void reportShowsItsBannerAndTheRatePromptOpensRate() throws Exception {
        Intent report = new Intent(app, ReportActivity.class)
                .putExtra("report_location", "Frankfurt").putExtra("report_duration_ms", 65_000L).putExtra("report_state", 4);
        runner.start(report);
        ReportActivity screen = (ReportActivity) runner.current;
        runner.runUntil(300, null);
        assertTrue(shows("Frankfurt"));
        assertTrue(shows("01:05"));
        assertNotNull(screen.adView);
        assertEquals(View.VISIBLE, screen.adContainer.getVisibility());
        // Within 2 s of looper time the report screen opens the rate prompt on its own.
        runner.runUntil(2000, RateActivity.class);
        assertTrue(runner.current instanceof RateActivity);
        runner.current.findViewById(R.id.btnRate).performClick();
        assertTrue(runner.current.isFinishing());
        Intent store = shadowOf(runner.current).getNextStartedActivity();
        // Rate closes the prompt and starts a store intent for this package.
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }

    @Test
    public void ratePromptRulesAndFinishRecordsTheAnswer() throws Exception {
        long day = 24L * 3600_000L;
        // Once rated, no prompt. Unrated with 0 as the second argument, the prompt. Unrated with a
        // second argument one second before the third, no prompt.
        assertEquals(RatingPromptPolicy.Action.NONE, RatingPromptPolicy.decide(true, 0L, 10 * day));
        assertEquals(RatingPromptPolicy.Action.RATE, RatingPromptPolicy.decide(false, 0L, 10 * day));
        assertEquals(RatingPromptPolicy.Action.NONE, RatingPromptPolicy.decide(false, 10 * day - 1000L, 10 * day));
        // "Later" closes the prompt; once rated, the report screen opens no prompt any more.
        ActivityController<RateActivity> rate = Robolectric.buildActivity(RateActivity.class).setup();
        rate.get().findViewById(R.id.btnRateLater).performClick();
        rate.destroy();
        // Later leaves the rated flag unset.
        assertFalse(app.getSharedPreferences("settingsPrefs", 0).getBoolean("settings_rating_rated", false));
        // Set to true by hand, so the report screen below starts in the rated state.
        app.getSharedPreferences("settingsPrefs", 0).edit().putBoolean("settings_rating_rated", true).commit();
        runner.start(new Intent(app, ReportActivity.class).putExtra("report_state", 4));
        // runUntil gives back the current screen, so a ReportActivity here means no prompt opened
        // within 3 s.
        assertTrue(runner.runUntil(3000, RateActivity.class) instanceof ReportActivity);
    }

    @Test
    public void policyLinkOpensTheWebPageAndTextPageShowsItsContent() throws Exception {
        StandInHost.startBackend();
        runner.start(new Intent(app, TextActivity.class).putExtra("tag_content", "Plain words"));
        assertTrue(shows("Plain words"));

        // As the payment screen's policy link does (PaymentClickListener 0).
        WebViewActivity.start(runner.current, app.getString(R.string.payment_privacy_policy),
                com.fenrivel.haloswan.SwanApplication.getInstance().configLoader.get("host.vendor.example", "") + "/policy-app");
        // The started WebViewActivity is built from the intent and made the current screen by
        // hand.
        ActivityController<? extends Activity> page = AppRunner.open(shadowOf(runner.current).getNextStartedActivity());
        runner.current = page.get();
        assertTrue(shows(app.getString(R.string.payment_privacy_policy)));
        WebView web = ((WebViewActivity) runner.current).webFragment.webView;
        assertEquals(BackendServer.baseUrl() + "/policy-app", shadowOf(web).getLastLoadedUrl());

        // The person leaves the app and comes back: the page is shown again.
        page.pause().stop().restart().resume();
        // The web view is read again after the restart, and must still be attached and show the
        // same URL.
        web = ((WebViewActivity) runner.current).webFragment.webView;
        assertNotNull(web);
        assertNotNull(web.getParent());
        assertEquals(BackendServer.baseUrl() + "/policy-app", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void startupGateTakesItsSavedResultsThenOpensTheSplash() throws Exception {
        Bundle result = new Bundle();
        result.putInt("request", 7);
        result.putInt("result", Activity.RESULT_OK);
        ArrayList<Bundle> results = new ArrayList<>();
        results.add(result);
        Bundle saved = new Bundle();
        // The saved bundle holds one legacy result under the key the gate reads.
        saved.putParcelableArrayList("haloswan.startup.legacy_results", results);
        ActivityController<StartupGateActivity> gate = Robolectric.buildActivity(StartupGateActivity.class).create(saved).start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The gate takes the results out of the saved bundle it was created with.
        assertFalse(saved.containsKey("haloswan.startup.legacy_results"));
        // Having taken them, it finishes and starts the splash screen.
        assertTrue(gate.get().isFinishing());
        Intent next = shadowOf(gate.get()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void afterThreeMinutesAwayTheSplashShowsThenTheScreenComesBack() throws Exception {
        AppRunner.bindStateService();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        // Both screens go to the background before the time away is moved back.
        main.pause().stop();
        about.pause().stop();
        // The app went to the background 181 s ago.
        CountryRules.getInstance().goingBackgroundTimestamp.addAndGet(-181_000L);
        // On restart the screen compares the time away with three minutes; at 181 s it starts the
        // splash with from_activity set.
        about.restart();
        Intent splash = shadowOf(about.get()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("from_activity", false));
        runner.start(splash);
        Activity splashScreen = runner.current;
        // The splash finishes within 15 s and opens no new screen, so runner.current stays the
        // splash and About stays open.
        runner.runUntil(15000, null);
        assertTrue(splashScreen.isFinishing());
        assertTrue(runner.current == splashScreen);
        assertFalse(about.get().isFinishing());

        // A shorter stay away opens nothing.
        about.pause().stop();
        // 170 s is under three minutes, so the restart starts nothing.
        CountryRules.getInstance().goingBackgroundTimestamp.addAndGet(-170_000L);
        about.restart();
        assertEquals(null, shadowOf(about.get()).getNextStartedActivity());
    }

    @Test
    public void savedLanguageAppliesAtStart() throws Exception {
        // A language-country tag, here fr-FR, is stored before launch and must become the first
        // locale of the launched screen.
        app.getSharedPreferences("settingsPrefs", 0).edit().putString("settings_language_country", "fr-FR").commit();
        Activity screen = runner.launch(20000, MainActivity.class);
        assertEquals(new Locale("fr", "FR"), screen.getResources().getConfiguration().getLocales().get(0));
    }
}
