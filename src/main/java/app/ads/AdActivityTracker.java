package app.ads;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Remembers, weakly, the last activity that the ad start was attached to (the splash screen), for
 * ad UI that needs an activity when no live one is on the app's activity stack.
 */
public final class AdActivityTracker {
    private static AdActivityTracker instance;

    public WeakReference<Activity> activityRef;

    public static synchronized AdActivityTracker getInstance() {
        if (instance == null) {
            instance = new AdActivityTracker();
        }
        return instance;
    }

    public final synchronized void attach(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /** The attached activity while it is neither collected, finishing nor destroyed, else null. */
    public final synchronized Activity getActivity() {
        Activity activity = activityRef == null ? null : activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        return activity;
    }
}
