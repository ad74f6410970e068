/*
 * ProxySelector that answers every non-null URI with a single direct, no-proxy entry, used through
 * one shared instance.
 */
package app.net2;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

public final class DirectProxySelector extends ProxySelector {
    public static final DirectProxySelector INSTANCE = new DirectProxySelector();

    @Override
    public List select(URI uri) {
        // A null URI is rejected with IllegalArgumentException instead of getting an answer.
        if (uri == null) {
            throw new IllegalArgumentException("uri must not be null");
        }
        return Collections.singletonList(Proxy.NO_PROXY);
    }

    /**
     * Nothing is recorded on failure, since no proxy was ever offered.
     */
    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
    }
}
