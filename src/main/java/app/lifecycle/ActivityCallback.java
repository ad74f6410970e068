package app.lifecycle;

import android.app.Activity;

/** The screen a callback belongs to. */
public final class ActivityCallback {
    public final Activity activity;

    public ActivityCallback(Activity activity) {
        this.activity = activity;
    }
}
