/*
 * Marker action that makes the dispatcher run its retry task.
 */
package app.vpn.action;

public final class ResumeAction implements VpnAction {
}
