package app.models;

/**
 * A (kind, flag) slot of AcquisitionHelper: kind 11 is the kind-8 helper's cache slot, kind 17 an
 * active-subscription entry of the offer tags.
 */
public final class RecordHolder {
    public static final RecordHolder shared = new RecordHolder(0, false);

    public final int kind;
    public final boolean flag;

    public RecordHolder(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }
}
