/*
 * Routes an accepted value to one of four actions, chosen by the kind fixed at construction. Each
 * case casts the value, so passing a type that doesn't match the kind throws ClassCastException.
 */
package app.billing;

import org.apache.commons.lang3.function.Failable;
import org.apache.commons.lang3.function.FailableRunnable;

import app.scheduler2.MainSchedulers;

import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

// Consumer whose action on the accepted value is selected by kind.
public final class DispatchConsumer implements Consumer {
    public final int kind;

    public DispatchConsumer(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object value) {
        switch (kind) {
            case 0: {
                TrackingEvent event = (TrackingEvent) value;
                // Kind 0 passes the event, with the constant 24, to BackgroundExecutor.execute.
                BackgroundExecutor.execute(new com.unity3d.services.ads.a_2(event, 24));
                return;
            }
            case 1:
                // Failable.run executes the runnable and rethrows any checked exception it raises
                // as an unchecked one.
                Failable.run((FailableRunnable) value);
                return;
            case 2: {
                ((ConcurrentMap) value).clear();
                return;
            }
            // Every kind other than 0, 1 and 2, negatives included, schedules the Runnable on the
            // main-thread scheduler instead of running it inline.
            default: {
                Runnable r = (Runnable) value;
                MainSchedulers.getMainThread().scheduleDirect(r);
                return;
            }
        }
    }
}
