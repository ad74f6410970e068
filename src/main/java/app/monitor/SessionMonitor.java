package app.monitor;

/**
 * VpnManager's session monitor; nothing in the app reads or changes it.
 */
public final class SessionMonitor {
}
