/*
 * Holds one endpoint as a fixed value: name, host, path, port, priority and a timeout in
 * milliseconds, all set once by the constructor with no checks.
 */
package app.billing2;

public final class Endpoint {
    public final String name;
    public final String host;
    public final String path;
    public final long timeoutMs;
    public final int port;
    public final int priority;

    public Endpoint(String name, String host, String path, long timeoutMs, int port, int priority) {
        this.name = name;
        this.host = host;
        this.path = path;
        this.timeoutMs = timeoutMs;
        this.port = port;
        this.priority = priority;
    }
}
