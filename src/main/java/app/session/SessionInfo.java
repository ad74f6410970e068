package app.session;

/**
 * The network session a server-list request runs in: its key (renewed when the detected country
 * changes) and the type of the physical network ("wifi", "cellular", "ethernet", "other" or
 * "unknown").
 */
public final class SessionInfo {
    public final String sessionKey;
    public final String networkType;
    // Set by finish() once the server-list request made in this session has been answered.
    public volatile boolean finished;

    public SessionInfo(String sessionKey, String networkType) {
        this.sessionKey = sessionKey;
        this.networkType = networkType;
    }

    public void finish() {
        this.finished = true;
    }

    public boolean isFinished() {
        return this.finished;
    }
}
