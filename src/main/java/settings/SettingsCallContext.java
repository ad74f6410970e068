package settings;

/**
 * The sign-in action a user asked for while the native sign-in was still being prepared, and what
 * runs it once a transaction is ready (JalsaNoViewModel.pendingAction).
 */
public final class SettingsCallContext {
    public Object action;
    public Object callback;
}
