/*
 * Runs one probe request for a ConnectionAttempt on an executor thread. Variant 0 sends the HTTPS
 * request and every other variant sends the HTTP one. Each passes ProxyProbe.runProbe the scheme,
 * a URL read from the app's config loader (with a fixed default supplied), the attempt number and
 * the session.
 */
package app.callbacks;

import com.fenrivel.haloswan.SwanApplication;

public final class Generate204Task implements Runnable {
    public final int variant;
    public final int attempt;
    public final ConnectionAttempt target;
    public Generate204Task(int attempt, ConnectionAttempt probeSession, int variant) {
        this.variant = variant;
        this.attempt = attempt;
        this.target = probeSession;
    }

    @Override
    public void run() {
        switch (this.variant) {
            case 0:
                ConnectionAttempt probeSession = this.target;
                ProxyProbe.runProbe("https", SwanApplication.getInstance().configLoader.get("probe.generate204_https", "https://www.gstatic.com/generate_204"), this.attempt, probeSession);
                break;
            default:
                ConnectionAttempt probeSession2 = this.target;
                ProxyProbe.runProbe("http", SwanApplication.getInstance().configLoader.get("probe.generate204_http", "http://www.gstatic.com/generate_204"), this.attempt, probeSession2);
                break;
        }
    }
}
