package com.fenrivel.haloswan.pay;

import android.provider.Settings;

import com.fenrivel.haloswan.SwanApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.BackendServer;
import backend.PayRoutes;

/**
 * Shared by the pay tests: the device as the system has it (an Android id, which Robolectric's
 * device lacks), and the backend stand-in started with a test's own pay data.
 */
public final class PayHost {
    public static final String DEVICE_ID = "5e1f0a2b3c4d6e7f";

    /** The app's Application on a device with an Android id (use with @Config(application = ...)). */
    public static class DeviceApp extends SwanApplication {
        @Override
        public void onCreate() {
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
            super.onCreate();
        }
    }

    /** A person's tap on the row or button that shows text (the nearest clickable view around it). */
    public static void tap(android.app.Activity activity, String text) {
        android.view.View view = com.fenrivel.haloswan.AppRunner.findText(activity.getWindow().getDecorView(), text);
        while (view != null && !view.hasOnClickListeners()) {
            view = view.getParent() instanceof android.view.View ? (android.view.View) view.getParent() : null;
        }
        if (view == null) throw new AssertionError("nothing to tap shows " + text);
        view.performClick();
    }

    /** Starts the stand-in (fresh grants and links) and points every host of the setting file at it; files are name, text pairs of data. */
    public static void startBackend(String... files) throws Exception {
        File dir = Files.createTempDirectory("paydata").toFile();
        for (int i = 0; i + 1 < files.length; i += 2) {
            Files.write(new File(dir, files[i]).toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        System.setProperty("backend.dir", dir.getPath());
        PayRoutes.reset();
        BackendServer.start(0);
        for (String key : new String[]{"service.example", "203.0.113.10", "bootstrap.example", "203.0.113.11",
                "api.example", "vpn-api.example", "customers.example", "vendor.example"}) {
            System.setProperty("haloswan.host." + key, BackendServer.baseUrl());
        }
    }

    /** The texts of a dialog's views. */
    public static java.util.List<String> dialogTexts(android.app.Dialog dialog) {
        java.util.List<String> out = new java.util.ArrayList<>();
        collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    static void collect(android.view.View view, java.util.List<String> out) {
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0) {
            out.add(((android.widget.TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), out);
        }
    }
}
