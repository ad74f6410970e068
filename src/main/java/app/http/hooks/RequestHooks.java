package app.http.hooks;

import java.util.ArrayList;

/**
 * The hooks every RequestCall runs before sending and after its answer; the app registers none.
 */
public abstract class RequestHooks {
    public static final ArrayList registered = new ArrayList();
}
