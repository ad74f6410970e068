package pay.model;

/**
 * Posted when the VPN access state of the account changed (grant stored, revoked or reset).
 */
public final class AccountStateChanged {
}
