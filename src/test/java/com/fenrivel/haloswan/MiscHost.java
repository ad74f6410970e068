package com.fenrivel.haloswan;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;
import com.google.android.finsky.externalreferrer.PlayReferrerServiceStandIn;

/**
 * The other-screens, ads and attribution tests' part: starts the backend stand-in and points every
 * URL of the setting file that names the stand-in's default address at it.
 */
public final class MiscHost {
    private MiscHost() {
    }

    /**
     * As Play's install referrer service would be on a device: the Play Store package and its referrer
     * service, bound to the stand-in binder (and the app signed, as an installed app is), which answers with the system property haloswan.install_referrer.
     */
    public static void installPlayReferrer(String referrer) {
        System.setProperty("haloswan.install_referrer", referrer);
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // As on a device, the installed app is signed.
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new android.content.pm.Signature[]{new android.content.pm.Signature("30820122300d06092a864886f70d0101")};
        android.content.pm.PackageInfo play = new android.content.pm.PackageInfo();
        play.packageName = PlayReferrerServiceStandIn.COMPONENT_PACKAGE;
        play.versionCode = 80837300;
        play.applicationInfo = new android.content.pm.ApplicationInfo();
        play.applicationInfo.packageName = play.packageName;
        org.robolectric.shadows.ShadowPackageManager pm = org.robolectric.Shadows.shadowOf(app.getPackageManager());
        pm.installPackage(play);
        android.content.ComponentName component = new android.content.ComponentName(play.packageName, PlayReferrerServiceStandIn.COMPONENT_CLASS);
        pm.addServiceIfNotPresent(component).applicationInfo = play.applicationInfo;
        pm.addIntentFilterForService(component, new android.content.IntentFilter(PlayReferrerServiceStandIn.BIND_ACTION));
        android.content.Intent bind = new android.content.Intent(PlayReferrerServiceStandIn.BIND_ACTION).setComponent(component);
        org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, new PlayReferrerServiceStandIn());
    }

    /**
     * Sets the static state that outlives an app in the test JVM (one process per app on a device) back to
     * what a new process starts with: the activity stack that ActionCallback keeps, the session start-up, the ad SDK's start and its slots, the acquisition
     * controller and the first-open report's flags.
     */
    public static void freshProcess() {
        app.config.ActionCallback.activityStack = null;
        app.acquisition2.AcquisitionController controller = app.acquisition2.SharedStateHolder.DEFAULT_CONTROLLER;
        controller.reset();
        controller.recoveryState = null;
        controller.initialized = false;
        controller.startedFlag.set(false);
        controller.shutdown.set(false);
        controller.completed.set(false);
        app.billing.SessionSyncManager session = app.billing.SessionSyncManager.INSTANCE;
        session.refreshPending = false;
        if (org.greenrobot.eventbus.EventBus.getDefault().isRegistered(session)) {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(session);
        }
        app.ads.AdManager ads = app.ads.AdManager.getInstance();
        ads.initState.set(0);
        for (java.util.List<app.ads2.AdBaseView> slots : java.util.Arrays.asList(ads.normalConfigs, ads.vpnConfigs)) {
            for (app.ads2.AdBaseView slot : slots) {
                slot.adStatus = 0;
                slot.lastShownTime = 0L;
                slot.impressionCount = 0L;
            }
        }
        app.pendinglink.FirstOpenReporter.sendInProgress.set(false);
        app.pendinglink.FirstOpenReporter.attemptCount.set(0);
    }

    /** The app on a device with an Android id (Robolectric's has none), for @Config(application = ...). */
    public static class DeviceApp extends com.fenrivel.haloswan.SwanApplication {
        public static final String DEVICE_ID = "6a7b8c9d0e1f2a3b";

        @Override
        public void onCreate() {
            android.provider.Settings.Secure.putString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, DEVICE_ID);
            super.onCreate();
        }
    }

    /** POSTs a JSON body to the stand-in (as another party would) and gives the HTTP status. */
    public static int post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BackendServer.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return c.getResponseCode();
    }
}
