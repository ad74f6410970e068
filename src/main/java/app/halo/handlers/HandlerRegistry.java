package app.halo.handlers;

import java.util.ArrayList;

/**
 * The request handlers that start-up registers (TaggedHandler 1, then 0), rebuilt on each run.
 */
public abstract class HandlerRegistry {
    public static final ArrayList handlers = new ArrayList();
}
