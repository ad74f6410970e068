package core;

/**
 * A value shared across the process: the app instance id that the acquisition run received
 * (AppInstanceIdCallback), null until one arrives.
 */
public final class SharedState {
    public volatile Object value;
}
