package com.fenrivel.haloswan.pay;

import android.provider.Settings;

import com.fenrivel.haloswan.SwanApplication;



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
    /** Opens the plans screen as a person does, from the profile's Get Premium. */
    public static android.app.Activity openPlans(com.fenrivel.haloswan.AccountScreens s) throws Exception {
        android.app.Activity profile = s.openProfile();
        tap(profile, profile.getString(com.fenrivel.haloswan.R.string.halo_get_premium));
        return s.runTo(com.fenrivel.haloswan.ui.PaymentActivity.class, 2000);
    }

    public static void tap(android.app.Activity activity, String text) {
        android.view.View view = com.fenrivel.haloswan.AppRunner.findText(activity.getWindow().getDecorView(), text);
        while (view != null && !view.hasOnClickListeners()) {
            view = view.getParent() instanceof android.view.View ? (android.view.View) view.getParent() : null;
        }
        if (view == null) throw new AssertionError("nothing to tap shows " + text);
        view.performClick();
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
