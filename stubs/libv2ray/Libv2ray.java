// Stand-in for libv2ray.Libv2ray of the Xray core (a native gomobile AAR that is not on any registry and
// cannot run on the JVM): only the factory and the version query that the app calls. See CoreController
// for what the stand-in does.
package libv2ray;

public final class Libv2ray {
    /** The version this stand-in reports for its core; it speaks no Xray protocol (see CoreController). */
    static final String VERSION = "0.0.0-standin";

    private Libv2ray() {
    }

    /** The core's version line, "Xray-core v<version> (<runtime>)", which XrayVersion.parseVersion reads. */
    public static String checkVersionX() {
        return "Xray-core v" + VERSION + " (stand-in, Java " + System.getProperty("java.version") + ")";
    }

    /** A new, stopped core controller that reports to handler. */
    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
