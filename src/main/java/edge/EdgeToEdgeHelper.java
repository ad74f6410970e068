package edge;

import target.ProxyTarget;

/**
 * Holds the error messages of the app's requests.
 */
public abstract class EdgeToEdgeHelper {
    public static final ProxyTarget target = new ProxyTarget();

    public static ProxyTarget getTarget() {
        return target;
    }
}
