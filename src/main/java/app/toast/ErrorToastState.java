package app.toast;

/**
 * The error the sign-in screen last showed as a toast, so one error toasts once until it changes;
 * 0 for none.
 */
public final class ErrorToastState {
    public int lastErrorRes;
}
