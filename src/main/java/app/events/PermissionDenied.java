package app.events;

/**
 * Posted on the event bus when the VPN consent is refused.
 */
public final class PermissionDenied {
}
