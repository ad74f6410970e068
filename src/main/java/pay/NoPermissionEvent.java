package pay;

/**
 * Posted on the event bus when the user refuses the VPN permission (VpnProfileControlActivity).
 */
public final class NoPermissionEvent {
}
