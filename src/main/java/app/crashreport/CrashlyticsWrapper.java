package app.crashreport;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * The Crashlytics instance that NativeDiagnostics writes its custom keys to.
 */
public final class CrashlyticsWrapper {
    public final Object crashlytics;

    public CrashlyticsWrapper(FirebaseCrashlytics crashlytics) {
        this.crashlytics = crashlytics;
    }

    public void setLongKey(long value, String key) {
        ((FirebaseCrashlytics) crashlytics).setCustomKey(key, value);
    }
}
