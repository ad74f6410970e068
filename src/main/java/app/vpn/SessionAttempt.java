/*
 * Immutable pair of a session id and an attempt number, with no behaviour.
 */
package app.vpn;

public final class SessionAttempt {
    public final long sessionId;

    public final int attempt;

    public SessionAttempt(long sessionId, int attempt) {
        this.sessionId = sessionId;
        this.attempt = attempt;
    }
}
