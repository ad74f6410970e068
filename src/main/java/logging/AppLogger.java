/*
 * Gives app code one static call that writes debug messages through android.util.Log.
 */
package logging;

import android.util.Log;

/**
 * The app's debug log.
 */
public final class AppLogger {
    private AppLogger() {
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
