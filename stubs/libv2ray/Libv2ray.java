// Stand-in for libv2ray.Libv2ray of the Xray core (a native gomobile AAR that is not on any registry and
// cannot run on the JVM): only the factory that the app calls. See CoreController for what the stand-in does.
package libv2ray;

public final class Libv2ray {
    private Libv2ray() {
    }

    /** A new, stopped core controller that reports to handler. */
    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
