package app.properties;

import java.util.List;

/**
 * The protocols the user picked to filter the server list by; null or empty means no filter.
 */
public abstract class VpnPropertyUtils {
    public static volatile List protocolFilter;
}
