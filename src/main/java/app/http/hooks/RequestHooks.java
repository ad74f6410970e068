package app.http.hooks;

import java.util.ArrayList;

/**
 * The hooks every RequestCall runs before sending and after its answer; start-up registers type 1,
 * then type 0.
 */
public abstract class RequestHooks {
    public static final ArrayList registered = new ArrayList();
}
