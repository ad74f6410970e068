// Stand-in for libv2ray.CoreCallbackHandler of the Xray core (a native gomobile AAR that is not on any
// registry and cannot run on the JVM): the callbacks the app hands to Libv2ray.newCoreController, with
// the signatures that the app's implementations (TypedSupplier, V2RayServiceManager.CoreCallback) use.
package libv2ray;

public interface CoreCallbackHandler {
    /** Status line from the core (code and text); the stand-in reports its listener with it. */
    long onEmitStatus(long code, String message);

    /** Asks the app to keep a socket out of the VPN; the stand-in's relay sockets are plain JVM sockets and it never calls this. */
    boolean protect(int fd);

    /** Called when the core has stopped. */
    long shutdown();

    /** Called when the core has started. */
    long startup();
}
