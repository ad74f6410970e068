package pay.model;

/**
 * An entitlement poll ended for the auth epoch; changed tells whether the entitlements changed.
 */
public final class EntitlementsPollFinished {
    public final long authEpoch;
    public final boolean changed;

    public EntitlementsPollFinished(long authEpoch, boolean changed) {
        this.authEpoch = authEpoch;
        this.changed = changed;
    }
}
