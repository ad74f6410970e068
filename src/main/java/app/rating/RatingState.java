package app.rating;

import com.fenrivel.haloswan.ui.rating.RatingPromptPolicy;

/**
 * The rating prompt across screens, guarded by LOCK: the prompt a screen asked for (pendingAction,
 * with the asking screen's name in pendingData), whether the rate screen is showing (active) and
 * whether something else took the person's attention meanwhile (interrupted).
 */
public final class RatingState {
    public static final Object LOCK = new Object();

    public static boolean active;
    public static boolean interrupted;
    public static RatingPromptPolicy.Action pendingAction = RatingPromptPolicy.Action.NONE;
    public static Object pendingData;
}
