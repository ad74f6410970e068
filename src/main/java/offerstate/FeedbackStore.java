package offerstate;

import android.os.SystemClock;

import com.fenrivel.haloswan.ui.homeoffer.HomeOfferFeedbackState;

import java.util.IdentityHashMap;

/**
 * The process-wide home-offer purchase feedback the main screen shows in its pending banner. The
 * registry holds the presenters that own it; a presenter drops itself on close.
 */
public final class FeedbackStore {
    public static final FeedbackStore INSTANCE = new FeedbackStore();

    public final FeedbackState state = new FeedbackState();
    public final Registry registry = new Registry();

    public static final class Registry {
        public final Object owners = new IdentityHashMap<Object, Boolean>();
    }

    /** The clock of the feedback deadlines: elapsed realtime, so wall-clock changes do not move it. */
    public static long now() {
        return SystemClock.elapsedRealtime();
    }

    /** The current phase; an ACTIVE phase whose deadline has passed ends here. */
    public synchronized HomeOfferFeedbackState.Phase getPhase() {
        if (state.phase == HomeOfferFeedbackState.Phase.ACTIVE && state.expiresAt != 0L && now() >= state.expiresAt) {
            state.reset();
        }
        return state.phase;
    }

    /** The activation of the current request has been announced: the feedback ends. */
    public synchronized void consume() {
        state.reset();
    }

    /** With no owner left, an ended phase is dropped at once. */
    public synchronized void release() {
        if (((IdentityHashMap) registry.owners).isEmpty()) {
            getPhase();
        }
    }
}
