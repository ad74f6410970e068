package api;

import app.auth.AuthManager;
import app.auth.Generation;

import com.fenrivel.haloswan.SwanApplication;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Calls of the account API on service.example that go through AuthManager's client, so they carry
 * the Bearer token. Each request is tagged with the session generation it was made for, and
 * AuthInterceptor refuses it once the session has changed.
 */
public final class ApiClient {

    public static Call send(Request request, long generation, Callback callback) {
        Request tagged = request.newBuilder().tag(Generation.class, new Generation(generation)).build();
        Call call = AuthManager.getHttpClient().newCall(tagged);
        FirebasePerfOkHttpClient.enqueue(call, callback);
        return call;
    }

    /**
     * Uploads this device's name, model, OS and app version, so the device list of the account
     * shows it (POST /api/v1/auth/me/devices).
     */
    public static Call postDeviceInfo(long generation, JSONObject deviceInfo, Callback callback) {
        String base = SwanApplication.getInstance().configLoader.get("host.service.example", "https://service.example");
        Request request = new Request.Builder()
                .url(base + "/api/v1/auth/me/devices")
                .post(RequestBody.create(deviceInfo.toString(), MediaType.get("application/json; charset=utf-8")))
                .build();
        return send(request, generation, callback);
    }
}
