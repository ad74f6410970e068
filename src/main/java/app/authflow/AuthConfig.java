package app.authflow;

import android.net.Uri;

import app.json.JsonResponseParser;

import com.fenrivel.haloswan.SwanApplication;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * The native sign-in API. Its host is not named in the code: auth_base_url in the app's hosts
 * setting file. A sign-in starts with a POST to baseUrl, and each step of it is a POST to
 * baseUrl/{transactionId}{path} with the transaction's challenge token as Bearer token; a GET of
 * baseUrl/{transactionId} reads the transaction's status.
 */
public final class AuthConfig {
    public static volatile AuthConfig instance;

    public final OkHttpClient client;
    public final String baseUrl;

    public AuthConfig() {
        this.client = new OkHttpClient.Builder()
                .connectTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(20L, TimeUnit.SECONDS)
                .build();
        this.baseUrl = SwanApplication.getInstance().configLoader.get("auth_base_url", "http://127.0.0.1:18080") + "/api/v1/native-auth/transactions";
    }

    public final String transactionUrl(String transactionId, String path) {
        return this.baseUrl + "/" + Uri.encode(transactionId) + path;
    }

    /**
     * A JSON POST. The challenge token goes as Bearer token and the claim key as X-Claim-Key;
     * either is left out when null.
     */
    public static Request createRequest(String url, JSONObject body, String challengeToken, String claimToken) {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json; charset=utf-8")));
        if (challengeToken != null) {
            builder.header("Authorization", "Bearer " + challengeToken);
        }
        if (claimToken != null) {
            builder.header("X-Claim-Key", claimToken);
        }
        return builder.build();
    }

    /**
     * The parser turns the answer into its result or an error for the listener, on the network
     * thread.
     */
    public static Call send(OkHttpClient client, Request request, JsonResponseParser parser, ResultListener listener) {
        parser.listener = listener;
        Call call = client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, parser);
        return call;
    }

    /**
     * One step of the transaction (password, register, verification, password reset, Google);
     * the answer is the transaction's new state.
     */
    public final void post(String transactionId, String challengeToken, String path, JSONObject body, ResultListener listener) {
        send(this.client, createRequest(transactionUrl(transactionId, path), body, challengeToken, null), new JsonResponseParser(22), listener);
    }

    public final void fetchStatus(String transactionId, String challengeToken, ResultListener listener) {
        Request request = new Request.Builder()
                .url(transactionUrl(transactionId, ""))
                .header("Authorization", "Bearer " + challengeToken)
                .get()
                .build();
        send(this.client, request, new JsonResponseParser(22), listener);
    }

    /**
     * Asks the server to drop the transaction; nobody waits for the answer.
     */
    public final void cancel(String transactionId, String challengeToken, Callback callback) {
        Request request = createRequest(transactionUrl(transactionId, "/cancel"), new JSONObject(), challengeToken, null);
        FirebasePerfOkHttpClient.enqueue(this.client.newCall(request), callback);
    }
}
