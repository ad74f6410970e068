package profile;

import com.fenrivel.haloswan.vpn.transport.TransportProfileParser;

/**
 * A Hysteria2 transport profile read from a server's hy2Params. packetSize is the normalised range
 * text, or null; valid is false when the params failed a check, which reason names.
 */
public final class Hy2Profile {
    public final String name;
    public final String reason;
    public final String packetSize;
    public final boolean valid;
    /** SHA-256 (64 lowercase hex characters) of the profile's name and packet size. */
    public final String digest;

    public Hy2Profile(String name, String reason, String packetSize, boolean valid) {
        this.name = name;
        this.reason = reason;
        this.packetSize = packetSize;
        this.valid = valid;
        this.digest = TransportProfileParser.sha256Hex(name + "|" + packetSize);
    }
}
