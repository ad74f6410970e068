// Stand-in for Firebase Crashlytics (not served here): keeps log lines, recorded exceptions, custom keys and the collection flag in memory for tests to read.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseCrashlytics {

    public static final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    public static final List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<Throwable>());
    /** Custom keys with their values as set (String, Boolean or Long). */
    public static final Map<String, Object> customKeys = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    public static volatile boolean collectionEnabled = true;

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        logs.add(message);
    }

    /** A null throwable is ignored, as nothing can be reported for it. */
    public void recordException(Throwable throwable) {
        if (throwable != null) {
            exceptions.add(throwable);
        }
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void setCustomKey(String key, String value) {
        putKey(key, value);
    }

    public void setCustomKey(String key, boolean value) {
        putKey(key, value);
    }

    public void setCustomKey(String key, long value) {
        putKey(key, value);
    }

    private static void putKey(String key, Object value) {
        if (key != null) {
            customKeys.put(key, value);
        }
    }
}
