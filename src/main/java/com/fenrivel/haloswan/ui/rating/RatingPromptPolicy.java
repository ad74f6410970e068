package com.fenrivel.haloswan.ui.rating;

/**
 * When the rating prompt may show: never again once the person went to rate the app, and at most
 * once in PROMPT_INTERVAL_MS otherwise.
 */
public final class RatingPromptPolicy {

    /** The prompt a screen asks for; NONE asks for nothing. */
    public enum Action {
        NONE,
        RATE
    }

    /** Seven days between two prompts. */
    public static final long PROMPT_INTERVAL_MS = 7L * 24L * 60L * 60L * 1000L;

    /**
     * lastPromptAt is 0 when the prompt never showed. A lastPromptAt later than now (the clock was
     * turned back) does not hold the prompt back.
     */
    public static Action decide(boolean rated, long lastPromptAt, long now) {
        if (rated) {
            return Action.NONE;
        }
        if (lastPromptAt > 0L && now >= lastPromptAt && now - lastPromptAt < PROMPT_INTERVAL_MS) {
            return Action.NONE;
        }
        return Action.RATE;
    }
}
