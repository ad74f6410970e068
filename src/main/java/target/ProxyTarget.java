package target;

import java.util.HashMap;

/**
 * The messages RequestCall shows for error classes, keyed by canonical class name
 * (ErrorDescriptor values); an error class without an entry shows its own message.
 */
public final class ProxyTarget {
    public final HashMap errorMap = new HashMap();
}
