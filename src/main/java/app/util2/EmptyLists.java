package app.util2;

import java.util.Collections;
import java.util.List;

/**
 * Shared immutable empty {@link List}.
 */
public abstract class EmptyLists {
    /**
     * Shared instance; any attempt to modify it throws UnsupportedOperationException.
     */
    public static final List<Object> emptyList = Collections.emptyList();
}
