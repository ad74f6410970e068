/*
 * Hands a JSON response back to a DeviceManagementViewModel by posting a ResponseDispatch on its
 * main-looper handler. The dispatch carries the request id and fromCache flag captured at
 * construction, plus the fixed kind 1.
 */
package app.ui.handlers;

import api.ResponseCallback;
import dispatch.ResponseDispatch;
import org.json.JSONObject;

public final class JsonResponseCallback implements ResponseCallback {
    public final DeviceManagementViewModel owner;
    public final long requestId;
    public final boolean fromCache;

    public JsonResponseCallback(DeviceManagementViewModel owner, long requestId, boolean fromCache) {
        this.owner = owner;
        this.requestId = requestId;
        this.fromCache = fromCache;
    }

    @Override
    public final void onResponse(JSONObject json) {
        DeviceManagementViewModel owner = this.owner;
        owner.mainHandler.post(new ResponseDispatch(owner, requestId, json, fromCache, 1));
    }
}
