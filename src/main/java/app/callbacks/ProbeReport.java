/*
 * Immutable record of one probe outcome whose values are all fixed at construction and exposed as
 * public final fields.
 */
package app.callbacks;

public final class ProbeReport {
    public final boolean success;
    public final long latencyMs;
    public final String status;
    public final boolean secure;
    public final String message;
    public final int code;
    public final Throwable error;

    /**
     * Values are copied as given, with no normalisation, unlike ProbeResult, which rewrites its
     * status and detail.
     */
    public ProbeReport(boolean success, long latencyMs, String status, boolean secure, String message, int code, int reserved, Throwable error) {
        this.success = success;
        this.latencyMs = latencyMs;
        this.status = status;
        this.secure = secure;
        this.message = message;
        this.code = code;
        this.error = error;
    }
}
