package app.connectflow;

/**
 * One connect attempt of the main screen's connect ad (AdCallback2.attempt): the VPN session it
 * belongs to, whether its ad was shown, and whether its connect has already run.
 */
public final class AudioTimestampBuffer {
    public final long sessionId;
    public boolean adShown;
    public boolean finished;

    public AudioTimestampBuffer(long sessionId) {
        this.sessionId = sessionId;
    }
}
