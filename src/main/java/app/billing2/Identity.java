package app.billing2;

import java.util.Objects;

import app.auth.AuthManager;
import app.teltetor.VpnManager;

/**
 * The account a purchase request belongs to: a snapshot of the sign-in
 * state (authenticated flag, session generation, sub and device id).
 */
public final class Identity {
    public final boolean authenticated;
    public final long sessionGeneration;
    public final String sub;
    public final String deviceId;

    public Identity(String sub, String deviceId, long sessionGeneration, boolean authenticated) {
        this.authenticated = authenticated;
        this.sessionGeneration = sessionGeneration;
        // Blank values become null and others are trimmed; for example "  " gives null and " u1 "
        // gives "u1".
        this.sub = sub == null || sub.trim().isEmpty() ? null : sub.trim();
        this.deviceId = deviceId == null || deviceId.trim().isEmpty() ? null : deviceId.trim();
        // The check runs after trimming, so an authenticated identity with a whitespace-only sub
        // throws.
        if (authenticated && this.sub == null) {
            throw new IllegalArgumentException("authenticated identity requires sub");
        }
    }

    /** Key without the session generation. */
    public String toStorageKey() {
        if (authenticated) {
            // With no device id the key ends in a bare colon, as in "USER:u1:".
            return "USER:" + sub + ":" + (deviceId != null ? deviceId : "");
        }
        // An unauthenticated key ignores sub and generation, so two anonymous identities with no
        // device id share the key "DEVICE:".
        return "DEVICE:" + (deviceId != null ? deviceId : "");
    }

    /** Key including the session generation. */
    public String toFullKey() {
        if (authenticated) {
            // Example: generation 3, sub "u1" and device "d1" give "USER:3:u1:d1".
            return "USER:" + sessionGeneration + ":" + sub + ":" + (deviceId != null ? deviceId : "");
        }
        // Without authentication, the full key is the same as the storage key.
        return "DEVICE:" + (deviceId != null ? deviceId : "");
    }

    /** Whether two identities name the same subject, ignoring
     * sessionGeneration. */
    public boolean isSameSubject(Identity other) {
        // Two unauthenticated identities match on device id alone, and a null device id matches
        // another null one.
        return other != null
                && authenticated == other.authenticated
                && Objects.equals(deviceId, other.deviceId)
                && (!authenticated || Objects.equals(sub, other.sub));
    }

    /**
     * Reads the current sign-in state, trying twice to get a reading during
     * which the session generation did not change; null otherwise or if the
     * state is inconsistent.
     */
    public static Identity fromSession() {
        AuthManager authManager = AuthManager.getInstance();
        for (int i = 0; i < 2; i++) {
            long generation = authManager.currentGeneration();
            boolean activeAuth = authManager.isLoggedIn();
            String activeSub = activeAuth ? authManager.getUserId() : null;
            String activeDeviceId = VpnManager.getInstance().settings.deviceId;
            long finishedGeneration = authManager.currentGeneration();
            // An unchanged generation means no session change fell between the reads; otherwise
            // the loop reads again, at most twice.
            if (generation == finishedGeneration) {
                try {
                    return new Identity(
                            activeSub,
                            activeDeviceId,
                            finishedGeneration,
                            activeAuth
                    );
                } catch (IllegalArgumentException identityContractViolation) {
                    // This happens when the user is logged in but the user id is blank.
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Identity)) return false;
        Identity that = (Identity) other;
        // Unlike isSameSubject, the session generation is part of equality.
        return this.authenticated == that.authenticated &&
               this.sessionGeneration == that.sessionGeneration &&
               Objects.equals(this.sub, that.sub) &&
               Objects.equals(this.deviceId, that.deviceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(authenticated, sessionGeneration, sub, deviceId);
    }
}
