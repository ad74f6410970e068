package app.collect;

import android.os.Bundle;

import app.callbacks.VpnAnalytics;

import com.fenrivel.haloswan.http.model.HttpResponseBodyKind;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * The outcome of each attempt of a request to the app's backend, for analytics.
 */
public abstract class Analytics {

    /**
     * A short label for an attempt's outcome: "success", or what failed (the error's kind first,
     * then the body's).
     */
    public static String resultCode(HttpResponseBodyKind bodyKind, Throwable error, boolean success) {
        if (success) {
            return "success";
        }
        if (error instanceof SSLException) {
            return "ssl";
        }
        if (error instanceof UnknownHostException) {
            return "dns";
        }
        if (error instanceof SocketTimeoutException) {
            return "timeout";
        }
        if (bodyKind == HttpResponseBodyKind.EMPTY) {
            return "empty_body";
        }
        if (bodyKind == HttpResponseBodyKind.NON_JSON) {
            return "non_json";
        }
        if (bodyKind == HttpResponseBodyKind.TOO_LARGE) {
            return "too_large";
        }
        if (bodyKind == HttpResponseBodyKind.JSON) {
            return "json_business";
        }
        if (error instanceof IOException) {
            return "io";
        }
        return "unknown";
    }

    /**
     * Logs one attempt of a request (scene "device", "short_free", "remote"...): its number, its
     * outcome, the HTTP status (0 without a response), how long it took and whether it succeeded
     * after a retry.
     */
    public static void logRequestResult(String scene, int attempt, String result, int httpCode, long costMs, boolean recovered) {
        Bundle bundle = new Bundle();
        bundle.putString("request_scene", scene == null ? "" : scene);
        bundle.putLong("request_attempt", attempt);
        bundle.putString("request_result", result);
        bundle.putLong("request_http_code", httpCode);
        bundle.putLong("request_cost_time", costMs);
        bundle.putLong("request_recovered", recovered ? 1L : 0L);
        VpnAnalytics.logEventWithDomain(bundle, "vpn_request_result");
    }
}
