package app.ui.handlers;

import org.json.JSONObject;

// One rendering of the device list screen: the last list answer, loading, error and whether the screen must close.
public final class DeviceListState {
    public final JSONObject data;
    public final boolean loading;
    public final int errorRes;
    /** Stamp of the error, so one error is toasted once. */
    public final long errorTime;
    public final boolean finished;

    public DeviceListState(JSONObject data, boolean loading, int errorRes, long errorTime, boolean finished) {
        this.data = data;
        this.loading = loading;
        this.errorRes = errorRes;
        this.errorTime = errorTime;
        this.finished = finished;
    }
}
