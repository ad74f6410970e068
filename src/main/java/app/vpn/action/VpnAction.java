package app.vpn.action;

/** An action for VpnActionDispatcher: postAction queues it, handleAction runs it by its type. */
public interface VpnAction {
}
