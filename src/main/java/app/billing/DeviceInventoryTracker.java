package app.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's subscription inventory as last reported (SessionSyncManager, on each device
 * inventory load): the auth generation it was read under, the subscription ids and their product
 * keys.
 */
public final class DeviceInventoryTracker {

    public static final DeviceInventoryTracker INSTANCE = new DeviceInventoryTracker();

    public long generation = -1L;
    public List<String> ids = new ArrayList<>();
    public List<String> productKeys = new ArrayList<>();

    /** Stores the inventory; true when it differs from the one held for this generation. */
    public synchronized boolean report(long generation, List<String> ids, List<String> productKeys) {
        boolean changed = generation != this.generation || !this.ids.equals(ids) || !this.productKeys.equals(productKeys);
        this.generation = generation;
        this.ids = new ArrayList<>(ids);
        this.productKeys = new ArrayList<>(productKeys);
        return changed;
    }
}
