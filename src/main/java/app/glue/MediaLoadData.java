package app.glue;

/**
 * The last server list the VPN access manager was given (VpnAccessGrantManager.onServerListUpdated):
 * its sequence number (from 1), its source, when it was loaded and the servers.
 */
public final class MediaLoadData {
    public final long sequence;
    public final int source;
    public final long timestamp;
    public final Object servers;

    public MediaLoadData(long sequence, int source, long timestamp, Object servers) {
        this.sequence = sequence;
        this.source = source;
        this.timestamp = timestamp;
        this.servers = servers;
    }
}
