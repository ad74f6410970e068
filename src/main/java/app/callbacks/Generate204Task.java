package app.callbacks;

/**
 * Variant 0 probes the HTTPS URL and any other variant probes the HTTP URL. Both report to the
 * same session under their scheme name.
 */
public final class Generate204Task implements Runnable {
    public final int variant;
    public final int attempt;
    public final ProbeSession target;
    public Generate204Task(int attempt, ProbeSession probeSession, int variant) {
        this.variant = variant;
        this.attempt = attempt;
        this.target = probeSession;
    }

    @Override
    public void run() {
        switch (this.variant) {
            case 0:
                ProbeSession probeSession = this.target;
                ProxyProbe.runProbe("https", "https://www.gstatic.com/generate_204", this.attempt, probeSession);
                break;
            default:
                ProbeSession probeSession2 = this.target;
                ProxyProbe.runProbe("http", "http://www.gstatic.com/generate_204", this.attempt, probeSession2);
                break;
        }
    }
}
