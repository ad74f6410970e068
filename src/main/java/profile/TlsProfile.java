package profile;

import com.fenrivel.haloswan.vpn.transport.TransportProfileParser;

import java.util.Collections;
import java.util.List;

/**
 * A TLS transport profile read from a server's tlsParams: the ClientHello fragment lengths and
 * delays (normalised range texts), the maximum split count and the cipher suites. reason is
 * "none" for a usable profile, otherwise the first failed check.
 */
public final class TlsProfile {
    public final String name;
    public final String reason;
    public final List lengths;
    public final List delays;
    public final int maxSplit;
    public final List cipherIds;
    /** The cipher suite names joined with ":", in input order; "" when none are given. */
    public final String cipherSuites;
    /** SHA-256 (64 lowercase hex characters) of the profile's fields. */
    public final String digest;

    public TlsProfile(String name, String reason, List lengths, List delays, int maxSplit, List cipherIds, String cipherSuites) {
        this.name = name;
        this.reason = reason;
        this.lengths = lengths;
        this.delays = delays;
        this.maxSplit = maxSplit;
        this.cipherIds = cipherIds;
        this.cipherSuites = cipherSuites;
        this.digest = TransportProfileParser.sha256Hex(name + "|" + lengths + "|" + delays + "|" + maxSplit + "|" + cipherIds);
    }

    /**
     * The profile without fragmenting: "default" when reason is "none", "skipped" otherwise.
     */
    public static TlsProfile withReason(String reason) {
        return new TlsProfile("none".equals(reason) ? "default" : "skipped", reason,
                Collections.EMPTY_LIST, Collections.EMPTY_LIST, 0, Collections.EMPTY_LIST, "");
    }
}
