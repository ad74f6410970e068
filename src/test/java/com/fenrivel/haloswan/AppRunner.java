package com.fenrivel.haloswan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part: starts the app from its manifest's launcher, as the system would, gives each
 * started screen the window focus, runs the main looper and follows the screens the app starts.
 */
public final class AppRunner {
    public Activity current;
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    /** Starts the launcher activity and runs the app for at most maxMs or until a screen of type stopAt shows. */
    public Activity launch(long maxMs, Class<? extends Activity> stopAt) throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        bindStateService();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        start(launch);
        return runUntil(maxMs, stopAt);
    }

    /** As the system does, a bind to the app's state service gets the service's own binder. */
    public static void bindStateService() {
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), org.strongswan.android.logic.VpnStateService.class);
        android.app.Service service = Robolectric.buildService(org.strongswan.android.logic.VpnStateService.class, bind).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
    }

    public Activity start(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = open(intent);
        controllers.add(controller);
        current = controller.get();
        return current;
    }

    /** Creates and shows a screen; its first frame (16 ms on the host's clock) attaches its window before it gets the focus. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        org.robolectric.shadows.ShadowChoreographer.setPaused(false);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        controller.windowFocusChanged(true);
        // From here frames come as the host's clock moves (16 ms apart), so a looping animation can't run the clock alone.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        return controller;
    }

    /** Runs the main looper in 100 ms steps, starting every screen the app asks for. */
    public Activity runUntil(long maxMs, Class<? extends Activity> stopAt) throws Exception {
        for (long t = 0; t <= maxMs; t += 100) {
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                start(next);
            }
            if (stopAt != null && stopAt.isInstance(current) && !current.isFinishing()) return current;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Real time passes too, for the app's own threads (network, pings).
            Thread.sleep(10);
            // A person closes a full-screen ad (the ad stand-in's dialog) once it shows.
            android.app.Dialog ad = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            View close = ad != null && ad.isShowing() ? findText(ad.getWindow().getDecorView(), "Close") : null;
            if (close != null) close.performClick();
            // The host draws a frame: the screen's draw listeners run as after a real frame.
            current.getWindow().getDecorView().getViewTreeObserver().dispatchOnDraw();
        }
        return current;
    }

    /** The first view under root whose text is text, or null. */
    public static View findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the visible text views of a screen, top to bottom. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Draws the screen into a PNG file. */
    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 1080;
        int h = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
