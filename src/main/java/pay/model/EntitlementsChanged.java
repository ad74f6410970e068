package pay.model;

/**
 * Posted when the account's entitlements may have changed (sign-in state, user info, purchases).
 */
public final class EntitlementsChanged {
}
