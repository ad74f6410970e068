package app.common;

/**
 * The Play install referrer details of this install, as ReferrerRunnable reads them: the referrer
 * text, the click and install-begin times (seconds), the installed version and whether the install
 * came from an instant experience.
 */
public final class SessionStep {
    public final String referrerSource;
    public final long clickTimestampSeconds;
    public final long installBeginTimestampSeconds;
    public final String installVersion;
    public final boolean instantExperience;

    public SessionStep(String referrerSource, long clickTimestampSeconds, long installBeginTimestampSeconds,
            String installVersion, boolean instantExperience) {
        this.referrerSource = referrerSource;
        this.clickTimestampSeconds = clickTimestampSeconds;
        this.installBeginTimestampSeconds = installBeginTimestampSeconds;
        this.installVersion = installVersion;
        this.instantExperience = instantExperience;
    }
}
