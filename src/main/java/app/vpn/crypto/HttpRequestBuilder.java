package app.vpn.crypto;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * One update of the location screen's pings: servers are the ones whose ping starts now, merged
 * the ones that took an earlier result, and serverMap the group each started server belongs to.
 */
public final class HttpRequestBuilder {
    public ArrayList servers;
    public ArrayList merged;
    public IdentityHashMap serverMap;
}
