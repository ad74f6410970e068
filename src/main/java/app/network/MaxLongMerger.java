/*
 * Combines two Long arguments by returning the larger one, boxed back into a Long.
 */
package app.network;

import java.util.function.BiFunction;

public final class MaxLongMerger implements BiFunction {
    @Override
    public final Object apply(Object obj, Object obj2) {
        return Math.max(((Long) obj).longValue(), ((Long) obj2).longValue());
    }
}
