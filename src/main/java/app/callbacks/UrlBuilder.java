package app.callbacks;

import app.network.NetworkInfo;
import app.session.SessionInfo;

import com.fenrivel.haloswan.ui.model.HaloServer;

/**
 * Builds a server's node string using the session's network type.
 */
public final class UrlBuilder {
    public final SessionInfo settings;

    public UrlBuilder(SessionInfo settings) {
        this.settings = settings;
    }

    public String buildUrl(HaloServer server, String path) {
        // networkType is read on each call rather than at construction; the last argument is
        // always 0.
        return NetworkInfo.buildNodeJson(server, path, this.settings.networkType, 0);
    }
}
