// Stand-in for the native tun bridge (the native code that TProxyService starts, which
// cannot be had or run here): it moves no packets between the tun descriptor and the SOCKS inbound; it
// records the configuration it was started with, and check stops it.
package app.config;

/** The tun bridge's configuration: the tun descriptor, the SOCKS inbound it joins and the MTU. */
public final class TunConfig {
    public final int tunFd;
    public final int socksPort;
    public final int mtu;

    /** The running bridge, or null. */
    public static TunConfig active;

    public TunConfig(int tunFd, int socksPort, int mtu) {
        this.tunFd = tunFd;
        this.socksPort = socksPort;
        this.mtu = mtu;
    }

    /** Starts the bridge with config; a bridge already running is replaced. */
    public static synchronized void start(TunConfig config) {
        active = config;
    }

    /** Stops the running bridge, if one runs. */
    public static synchronized void check() {
        active = null;
    }
}
