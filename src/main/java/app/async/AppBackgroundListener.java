/*
 * Pushes each foreground/background change reported by the Play services BackgroundDetector to
 * every TrackedInstance held in BackgroundTracker.instances.
 */
package app.async;

import com.google.android.gms.common.api.internal.BackgroundDetector;
import com.google.android.gms.common.util.DefaultClock;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

public final class AppBackgroundListener implements BackgroundDetector.BackgroundStateChangeListener {
    public static final AtomicReference stateRef = new AtomicReference();

    @Override
    public final void onBackgroundStateChanged(boolean inBackground) {
        DefaultClock clock = BackgroundTracker.clock;
        // The class lock is held for the whole walk over the shared map, so other code that also
        // locks BackgroundTracker.class cannot change instances mid-iteration.
        synchronized (BackgroundTracker.class) {
            for (TrackedInstance instance : (Collection<TrackedInstance>) BackgroundTracker.instances.values()) {
                instance.setBackgroundState(inBackground);
            }
        }
    }
}
