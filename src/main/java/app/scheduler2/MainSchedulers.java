/*
 * Exposes the main-thread scheduler from MainSchedulerHolder. A null or failed lookup aborts class
 * initialisation, wrapped by RxJava's ExceptionHelper.
 */
package app.scheduler2;

import io.reactivex.internal.util.ExceptionHelper;

public abstract class MainSchedulers {
    public static final HandlerScheduler MAIN;

    static {
        try {
            MAIN = MainSchedulerHolder.MAIN;
            if (MAIN == null) {
                throw new NullPointerException("Scheduler Callable returned null");
            }
        } catch (Throwable th) {
            throw ExceptionHelper.wrapOrThrow(th);
        }
    }

    public static HandlerScheduler getMainThread() {
        // After the static block this is always set, so the throw only guards a field that is
        // somehow still null.
        if (MAIN != null) {
            return MAIN;
        }
        throw new NullPointerException("scheduler == null");
    }
}
