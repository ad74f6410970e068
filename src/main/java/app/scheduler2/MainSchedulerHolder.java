/*
 * Holds the one HandlerScheduler bound to the main thread's Looper, created when the class loads.
 */
package app.scheduler2;

import android.os.Handler;
import android.os.Looper;

public abstract class MainSchedulerHolder {
    public static final HandlerScheduler MAIN = new HandlerScheduler(new Handler(Looper.getMainLooper()));
}
