package app.rating;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenrivel.haloswan.ui.rating.RatingPromptPolicy;

/**
 * Decides whether the rate screen opens. A screen first asks for a prompt (request); the home
 * offer's impression cancels a request that is still pending. shouldPrompt then lets exactly one
 * prompt through while the policy allows it, and records when it showed.
 */
public final class RatingPromptChecker {
    public static final String PREFS = "settingsPrefs";
    public static final String KEY_LAST_PROMPT = "settings_rating_last_prompt_ms";
    public static final String KEY_RATED = "settings_rating_rated";

    public static void request(RatingPromptPolicy.Action action, Object data) {
        synchronized (RatingState.LOCK) {
            RatingState.pendingAction = action;
            RatingState.pendingData = data;
        }
    }

    public static boolean shouldPrompt(Context context, RatingPromptPolicy.Action action) {
        if (action == RatingPromptPolicy.Action.NONE) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        synchronized (RatingState.LOCK) {
            // Only the prompt that is still pending goes through, and never while one shows.
            if (RatingState.active || RatingState.pendingAction != action) {
                return false;
            }
            if (RatingPromptPolicy.decide(prefs.getBoolean(KEY_RATED, false), prefs.getLong(KEY_LAST_PROMPT, 0L), now) != action) {
                return false;
            }
            RatingState.active = true;
            RatingState.interrupted = false;
            RatingState.pendingAction = RatingPromptPolicy.Action.NONE;
            RatingState.pendingData = null;
        }
        prefs.edit().putLong(KEY_LAST_PROMPT, now).apply();
        return true;
    }

    /** The rate screen closed; rated is true when the person went on to rate the app. */
    public static void finishPrompt(Context context, boolean rated) {
        synchronized (RatingState.LOCK) {
            RatingState.active = false;
            RatingState.interrupted = false;
        }
        if (rated) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_RATED, true).apply();
        }
    }
}
