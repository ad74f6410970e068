/*
 * Turns an OkHttp failure or answer into a status code and a JSON body, and posts them with the
 * request id and kind to the view model.
 */
package callback;

import java.io.IOException;

import app.ui.handlers.DeviceManagementViewModel;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

// Answer of a device list (kind 3) or device removal request, handed to the view model on the main thread.
public final class DevicesCallback implements Callback {
    public final DeviceManagementViewModel viewModel;
    public final long requestId;
    public final int kind;

    public DevicesCallback(DeviceManagementViewModel viewModel, long requestId, int kind) {
        this.viewModel = viewModel;
        this.requestId = requestId;
        this.kind = kind;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // A network failure reaches the view model as code 0 with a null body.
        deliver(0, null);
    }

    @Override
    public void onResponse(Call call, Response response) {
        int code = response.code();
        JSONObject body = null;
        try {
            String text = response.body() != null ? response.body().string() : "";
            // An empty body becomes an empty JSON object, while unreadable or non-JSON text leaves
            // body null; the real status code is delivered either way.
            body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (IOException | JSONException e) {
            e.getMessage();
        } finally {
            // The response is closed in finally, so it is released even when reading the body
            // fails.
            response.close();
        }
        deliver(code, body);
    }

    public final void deliver(final int code, final JSONObject body) {
        viewModel.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the thread of mainHandler, with requestId and kind passed along
                // unchanged.
                viewModel.onAnswer(requestId, kind, code, body);
            }
        });
    }
}
