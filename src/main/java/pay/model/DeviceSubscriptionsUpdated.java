package pay.model;

/**
 * The device subscriptions were fetched again; changed tells whether the list differs.
 */
public final class DeviceSubscriptionsUpdated {
    public final boolean changed;

    public DeviceSubscriptionsUpdated(boolean changed) {
        this.changed = changed;
    }
}
