package app.vpn.action;

/** Disconnect of the active VPN session. */
public final class DisconnectAction implements VpnAction {
}
