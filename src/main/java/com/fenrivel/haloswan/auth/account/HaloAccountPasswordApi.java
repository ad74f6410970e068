/*
 * Sends a password set or change for the signed-in account and turns the answer into an error
 * kind. changePassword builds the JSON body, posts it through the auth manager's shared client and
 * enqueues the call, so the answer arrives on a network thread. errorFor maps the response, and
 * the Callback receives the result. The returned Call lets the caller cancel, and a cancelled call
 * reaches the callback as UNKNOWN.
 */
package com.fenrivel.haloswan.auth.account;

import com.fenrivel.haloswan.SwanApplication;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;

import app.auth.AuthManager;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** Holds the mode and error kinds of the account password API. */
public final class HaloAccountPasswordApi {

    /**
     * Receives the answer of changePassword on the network thread: null on success, else the
     * error kind.
     */
    public interface Callback {
        void onResult(ErrorCode error);
    }

    /**
     * Sets (SET, no current password) or changes (CHANGE) the password of the signed-in account:
     * POST /api/v1/auth/me/password with the session's Bearer token.
     */
    public Call changePassword(String session, Mode mode, String currentPassword, String newPassword, final Callback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("mode", mode.name());
            // A null current password leaves the key out of the body instead of sending a JSON
            // null.
            if (currentPassword != null) {
                body.put("currentPassword", currentPassword);
            }
            body.put("newPassword", newPassword);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // The settings file or the system property haloswan.host.service.example can replace this
        // base URL; the literal is only the fallback.
        String base = SwanApplication.getInstance().configLoader.get("host.service.example", "https://service.example");
        Request request = new Request.Builder()
                .url(base + "/api/v1/auth/me/password")
                .header("Authorization", "Bearer " + session)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json; charset=utf-8")))
                .build();
        Call call = AuthManager.getHttpClient().newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new okhttp3.Callback() {
            @Override
            public void onFailure(Call failed, IOException e) {
                // Only a cancelled call maps to UNKNOWN; every other I/O failure is NETWORK.
                callback.onResult(failed.isCanceled() ? ErrorCode.UNKNOWN : ErrorCode.NETWORK);
            }

            @Override
            public void onResponse(Call answered, Response response) {
                // The response is closed in finally, so its connection is released even when the
                // callback throws.
                try {
                    callback.onResult(errorFor(response));
                } finally {
                    response.close();
                }
            }
        });
        return call;
    }

    /**
     * null for a 2xx answer. Otherwise the body's "error" names the kind; without one the status
     * decides.
     */
    public static ErrorCode errorFor(Response response) {
        int code = response.code();
        if (code >= 200 && code < 300) {
            return null;
        }
        try {
            // string() consumes the body, so it is read once, here.
            String text = response.body() != null ? response.body().string() : "";
            // An empty or non-JSON body throws JSONException and falls through to the status
            // mapping. A name that matches no constant exactly, case included, falls through too.
            String name = new JSONObject(text).optString("error", "");
            for (ErrorCode errorCode : ErrorCode.values()) {
                if (errorCode.name().equals(name)) {
                    return errorCode;
                }
            }
        } catch (IOException | JSONException e) {
            e.getMessage();
        }
        // The body's kind wins over the status: a 403 whose body names RATE_LIMITED returns
        // RATE_LIMITED, not CURRENT_PASSWORD_INCORRECT.
        if (code == 401) {
            return ErrorCode.SESSION_EXPIRED;
        } else if (code == 403) {
            return ErrorCode.CURRENT_PASSWORD_INCORRECT;
        } else if (code == 409) {
            return ErrorCode.PASSWORD_ALREADY_SET;
        } else if (code == 400 || code == 422) {
            return ErrorCode.INVALID_INPUT;
        } else if (code == 429) {
            return ErrorCode.RATE_LIMITED;
        } else if (code >= 500) {
            return ErrorCode.SERVER;
        }
        // Codes that no branch names, such as 404 or 302, end here.
        return ErrorCode.UNKNOWN;
    }

    public enum Mode {
        SET,
        CHANGE
    }

    public enum ErrorCode {

        CURRENT_PASSWORD_INCORRECT,
        PASSWORD_ALREADY_SET,
        SESSION_EXPIRED,
        INVALID_INPUT,
        RATE_LIMITED,
        NETWORK,
        SERVER,
        UNKNOWN
    }
}
