package app.auth;

/**
 * Notified with the entitlement once it is resolved.
 */
public interface EntitlementListener {
    /**
     * @param entitlement entitlement value read from the "halo" key
     * @param found       true once the entitlement state is resolved
     */
    void onResult(String entitlement, boolean found);
}
