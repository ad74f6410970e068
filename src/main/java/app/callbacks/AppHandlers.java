/*
 * Holds two shared singletons: a Handler that posts to the main thread's looper and a StartupTask
 * constructed with 7.
 */
package app.callbacks;

import android.os.Handler;
import android.os.Looper;

import app.core.StartupTask;

public abstract class AppHandlers
{
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final StartupTask workQueue = new StartupTask(7);
}
