/*
 * Reads a map entry's value and unboxes it as a long; a null value throws NullPointerException.
 */
package app.network;

import java.util.Map;
import java.util.function.ToLongFunction;

public final class EntryValueExtractor implements ToLongFunction {
    @Override
    public final long applyAsLong(Object obj) {
        return (Long) ((Map.Entry) obj).getValue();
    }
}
