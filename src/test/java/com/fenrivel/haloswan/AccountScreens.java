package com.fenrivel.haloswan;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fenrivel.haloswan.ui.UserProfileActivity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/**
 * The sign-in and account tests' part: opens the profile screen as a person does, and types and
 * taps on the screen shown. It keeps the started screens as a stack, so a screen that finishes
 * hands its result back to the one under it (the profile gets the sign-in's result).
 */
public final class AccountScreens {
    public final AppRunner runner = new AppRunner();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> started = new ArrayList<>();
    /** The last intent for another app (a browser tab), which the host does not start. */
    public Intent external;

    public Activity openProfile() throws Exception {
        start(new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class));
        return run(500);
    }

    /** Runs the app for ms (starting the screens it asks for) and gives the current screen. */
    public Activity run(long ms) throws Exception {
        return runTo(null, ms);
    }

    /** Runs until a screen of that type shows, or maxMs pass, in the host's 100 ms steps. */
    public Activity runTo(Class<? extends Activity> screen, long maxMs) throws Exception {
        for (long t = 0; t <= maxMs; t += 100) {
            Intent next = shadowOf(runner.current).getNextStartedActivity();
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) start(next);
            else if (next != null) external = next;
            // A screen that finished hands its result to the one under it, which comes back.
            while (runner.current.isFinishing() && stack.size() > 1) {
                Activity done = runner.current;
                ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
                Intent startedBy = started.remove(started.size() - 1);
                runner.current = stack.get(stack.size() - 1).get();
                shadowOf(runner.current).receiveResult(startedBy, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                top.pause().stop().destroy();
                stack.get(stack.size() - 1).resume();
            }
            if (screen != null && screen.isInstance(runner.current) && !runner.current.isFinishing()) break;
            runner.runUntil(0, null);
            // The backend answers on real threads: give them real time too.
            Thread.sleep(30);
        }
        return runner.current;
    }

    /** Starts a screen as AppRunner does, over the one shown (which pauses). */
    public Activity start(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = AppRunner.open(intent);
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
        stack.add(controller);
        started.add(intent);
        runner.current = controller.get();
        return runner.current;
    }

    /**
     * Ends the test's app as the system would: its screens are closed (their view models cleared),
     * and the signed-in session, which outlives them in the process, is signed out.
     */
    public void close() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).get().isDestroyed()) {
                stack.get(i).get().finish();
                stack.get(i).pause().stop().destroy();
            }
        }
        stack.clear();
        if (app.auth.AuthManager.getInstance().isLoggedIn()) app.auth.AuthManager.getInstance().logout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the profile screen: opens the sign-in screen, signs in with email and password, and comes back. */
    public Activity signIn(String email, String password) throws Exception {
        tap(R.id.btnSignIn);
        runTo(com.fenrivel.haloswan.ui.auth.JalsaNoActivity.class, 3000);
        run(500);
        type(R.id.editEmail, email);
        type(R.id.editPassword, password);
        tap(R.id.btnSignIn);
        return runTo(UserProfileActivity.class, 5000);
    }

    /** The latest dialog's confirm button (the account dialogs' positive button) is tapped. */
    public Activity confirmDialog() throws Exception {
        dialog().findViewById(R.id.btnAccountDialogPositive).performClick();
        return run(1000);
    }

    public static android.app.Dialog dialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** The texts of the visible text views of the latest dialog. */
    public static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        collect(dialog().getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), out);
        }
    }

    public List<String> texts() {
        return AppRunner.visibleTexts(runner.current);
    }

    public String string(int res) {
        return runner.current.getString(res);
    }

    public View view(int id) {
        return runner.current.findViewById(id);
    }

    public void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    public Activity tap(int id) throws Exception {
        view(id).performClick();
        return run(300);
    }

    public Activity tapText(String text) throws Exception {
        AppRunner.findText(runner.current.getWindow().getDecorView(), text).performClick();
        return run(300);
    }

    public String text(int id) {
        View v = view(id);
        return v == null || v.getVisibility() != View.VISIBLE ? null : ((TextView) v).getText().toString();
    }
}
