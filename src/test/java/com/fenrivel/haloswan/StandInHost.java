package com.fenrivel.haloswan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.remote2.RemoteConfigManager;
import app.teltetor.VpnManager;
import backend.BackendServer;
import com.fenrivel.haloswan.db.AppDatabase;

/**
 * The host's part for the server-list tests: a fresh process (the app's singletons that a
 * process start would not have), a network with internet as the system reports it, and the
 * backend stand-in that the setting file's entries point at. A test that names App in its
 * {@code @Config(application = ...)} gets all three before the app's own onCreate runs.
 */
public final class StandInHost {
    private StandInHost() {
    }

    /** The app's Application, started as on a device that is online, with the stand-in running. */
    public static class App extends SwanApplication {
        @Override
        public void onCreate() {
            freshProcess();
            online(this);
            try {
                startBackend();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    /** A new process: none of the singletons an earlier test in this JVM left behind. */
    public static void freshProcess() {
        VpnManager.instance = null;
        app.config.ActionCallback.activityStack = null;
        AppDatabase.instance = null;
        RemoteConfigManager.Companion.setRemoteConfig(null);
        RemoteConfigManager.Companion.setSavedAtMs(0);
        RemoteConfigManager.Companion.getJoinGate().finished = false;
        app.callbacks.VpnAnalytics.remotePhase = "";
    }

    /**
     * Runs the app until the condition holds: the backend answers on real threads, so the host's
     * clock moves in 100 ms steps while up to 10 s of real time pass.
     */
    public static void until(AppRunner runner, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            runner.runUntil(100, null);
            Thread.sleep(10);
        }
    }

    /** The active network has internet, as on a device that is online. */
    public static void online(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * Starts the backend stand-in on a free port, with fresh grants, links and attribution records
     * and the test's own data files (name, text pairs, in a new backend.dir; with none, backend.dir
     * stays as the test set it), and points
     * every entry of the setting file that names the default stand-in address at it; gives the base
     * URL. A stand-in that runs already is kept (the app's clients keep the address they were made with).
     */
    public static String startBackend(String... files) throws Exception {
        if (BackendServer.isRunning()) return BackendServer.baseUrl();
        if (files.length > 0) {
            java.io.File dir = java.nio.file.Files.createTempDirectory("backenddata").toFile();
            for (int i = 0; i + 1 < files.length; i += 2) {
                java.nio.file.Files.write(new java.io.File(dir, files[i]).toPath(), files[i + 1].getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            System.setProperty("backend.dir", dir.getPath());
        }
        backend.PayRoutes.reset();
        backend.AttributionRoutes.reset();
        BackendServer.start(0);
        Properties hosts = new Properties();
        try (FileInputStream in = new FileInputStream("src/main/assets/" + ConfigLoader.FILE)) {
            hosts.load(in);
        }
        for (String key : hosts.stringPropertyNames()) {
            String value = hosts.getProperty(key);
            if (value.startsWith("http://127.0.0.1:18080")) {
                System.setProperty("haloswan." + key, value.replace("http://127.0.0.1:18080", BackendServer.baseUrl()));
                pointed.add("haloswan." + key);
            }
        }
        return BackendServer.baseUrl();
    }

    private static final java.util.List<String> pointed = new java.util.ArrayList<>();

    /** Stops the stand-in and gives the setting file its own entries back. */
    public static void stopBackend() {
        BackendServer.stop();
        for (String key : pointed) System.clearProperty(key);
        pointed.clear();
    }
}
