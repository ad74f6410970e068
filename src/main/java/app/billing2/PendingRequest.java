/*
 * Holds one in-flight fetch's identity and every callback waiting on that fetch.
 */
package app.billing2;

import java.util.ArrayList;

public final class PendingRequest {
    public final Identity identity;
    public final ArrayList callbacks = new ArrayList<>();

    public PendingRequest(Identity identity) {
        this.identity = identity;
    }
}
