/*
 * Sends an exception's full stack trace to the Android log under the tag Exception.
 */
package app.base2;

import android.util.Log;

public abstract class ExceptionLogger {
    public static final int DEFAULT_LEVEL = 0;

    static {
        System.getProperty("line.separator");
    }

    public static void logException(Exception exc) {
        String stackTraceString = Log.getStackTraceString(exc);
        // The switch selector is the constant 5, so every call logs through Log.e at error
        // priority and the other cases never run; the stack trace string is built before the
        // switch on each call.
        switch (5) {
            case 1:
                Log.v("Exception", stackTraceString);
                return;
            case 2:
                Log.d("Exception", stackTraceString);
                return;
            case 3:
                Log.i("Exception", stackTraceString);
                return;
            case 4:
                Log.w("Exception", stackTraceString);
                return;
            case 5:
                Log.e("Exception", stackTraceString);
                return;
            case 6:
                Log.wtf("Exception", stackTraceString);
                return;
            default:
                return;
        }
    }
}
