package app.remote2;

/** Callback notified with a boolean state; see ServerRefreshTrigger. */
public interface ChangeListener {
    /**
     * ServerRefreshTrigger ignores this flag and acts on every call.
     */
    void onChanged(boolean hasNetwork);
}
