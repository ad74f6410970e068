/*
 * Debug logging wrapper. One lazily created, process-wide instance forwards messages to Android's
 * Log under a fixed tag, but only while debugEnabled is true. That flag starts false, so nothing
 * is written until a caller sets it. The constructor also fetches the shared TypedSupplier
 * instance and creates it under a class lock if it is absent.
 */
package app.codec2;

import android.util.Log;

import java.util.Locale;

public final class PerfLogger {
    /**
     * Volatile is required for the double-checked locking in getInstance, so other threads never
     * see a partly built object.
     */
    public static volatile PerfLogger instance;
    public final TypedSupplier logDelegate;
    public boolean debugEnabled = false;

    public PerfLogger() {
        TypedSupplier delegate;
        // Locking on the class object makes the null check and the creation of the shared
        // TypedSupplier instance atomic, so concurrent constructors end up with the same one.
        synchronized (TypedSupplier.class) {
            if (TypedSupplier.instance == null) {
                TypedSupplier.instance = new TypedSupplier(0);
            }
            delegate = TypedSupplier.instance;
        }
        logDelegate = delegate;
    }

    public static PerfLogger getInstance() {
        if (instance == null) {
            synchronized (PerfLogger.class) {
                if (instance == null) {
                    instance = new PerfLogger();
                }
            }
        }
        return instance;
    }

    public final void logDebug(String message) {
        if (debugEnabled) {
            Log.d("FirebasePerformance", message);
        }
    }

    public final void logWarning(String message) {
        if (debugEnabled) {
            Log.w("FirebasePerformance", message);
        }
    }

    /**
     * String.format runs only when debugging is enabled, so disabled calls skip the formatting
     * cost. Locale.ENGLISH keeps numbers formatted the same whatever the device locale.
     */
    public final void logDebugFormatted(String format, Object... args) {
        if (debugEnabled) {
            Log.d("FirebasePerformance", String.format(Locale.ENGLISH, format, args));
        }
    }

    public final void logInfoFormatted(String format, Object... args) {
        if (debugEnabled) {
            Log.i("FirebasePerformance", String.format(Locale.ENGLISH, format, args));
        }
    }

    public final void logWarningFormatted(String format, Object... args) {
        if (debugEnabled) {
            Log.w("FirebasePerformance", String.format(Locale.ENGLISH, format, args));
        }
    }

    public final void logErrorFormatted(String format, Object... args) {
        if (debugEnabled) {
            Log.e("FirebasePerformance", String.format(Locale.ENGLISH, format, args));
        }
    }

}
