package app.json;

import android.net.Uri;

import app.adapters.DispatchHolder;
import app.auth.nativeflow.JalsaNoUtils;
import app.authflow.AuthResult;
import app.authflow.PollResult;
import app.authflow.ResultListener;

import com.fenrivel.haloswan.auth.nativeflow.JalsaNoError;
import com.fenrivel.haloswan.auth.nativeflow.JalsaNoStatus;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Reads one answer of the native sign-in API for its listener. A 2xx JSON answer is parsed by
 * kind: 22 a transaction's state (PollResult), 23 the claim's authorization code, 24 the start of
 * a sign-in (AuthResult), 25 the Apple authorize page (Uri). Any other answer becomes an error
 * whose first element is a JalsaNoError.Code and second the server's error text.
 */
public final class JsonResponseParser implements Callback {
    public final int kind;
    public ResultListener listener;

    public JsonResponseParser(int kind) {
        this.kind = kind;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        e.getMessage();
        this.listener.onError(DispatchHolder.forError(JalsaNoError.Code.NETWORK));
    }

    @Override
    public void onResponse(Call call, Response response) {
        String text;
        int code = response.code();
        try (Response closing = response) {
            ResponseBody body = response.body();
            text = body == null ? "" : body.string();
        } catch (IOException e) {
            this.listener.onError(DispatchHolder.forError(JalsaNoError.Code.NETWORK));
            return;
        }
        if (code < 200 || code >= 300) {
            this.listener.onError(errorFor(code, text));
            return;
        }
        Object result;
        try {
            result = parse(new JSONObject(text));
        } catch (Exception e) {
            // A 2xx answer that is not the expected JSON breaks the protocol.
            this.listener.onError(DispatchHolder.forError(JalsaNoError.Code.PROTOCOL));
            return;
        }
        this.listener.onSuccess(result);
    }

    public final Object parse(JSONObject json) throws Exception {
        switch (this.kind) {
            case 23:
                return json.getString("code");
            case 24:
                return new AuthResult(json.getString("transactionId"), json.getString("challengeToken"), json.optLong("expiresIn", 0L), JalsaNoStatus.fromString(JalsaNoUtils.readString(json, "status")), JalsaNoUtils.readString(json, "mode"), json.optInt("version", 0), JalsaNoUtils.readString(json, "googleClientId"), json.optBoolean("appleEnabled", false));
            case 25:
                return Uri.parse(json.getString("authorizeUrl"));
            default:
                return new PollResult(JalsaNoStatus.fromString(JalsaNoUtils.readString(json, "status")), JalsaNoUtils.readString(json, "errorCode"), JalsaNoUtils.readString(json, "email"));
        }
    }

    /**
     * The error text {"error": "..."} names the code when it is one of JalsaNoError.Code (and
     * LINK_CONFIRMATION_REQUIRED gives LINK_REQUIRED); otherwise the HTTP status decides: 400
     * INVALID_INPUT, 401 and 403 AUTH_INVALID, 404 and 410 TRANSACTION_EXPIRED, 429 RATE_LIMITED,
     * 5xx TRANSIENT, anything else UNKNOWN.
     */
    public static DispatchHolder errorFor(int httpCode, String text) {
        String error = null;
        try {
            error = JalsaNoUtils.readString(new JSONObject(text), "error");
        } catch (Exception e) {
            e.getMessage();
        }
        JalsaNoError.Code code = null;
        if ("LINK_CONFIRMATION_REQUIRED".equals(error)) {
            code = JalsaNoError.Code.LINK_REQUIRED;
        } else if (error != null) {
            try {
                code = JalsaNoError.Code.valueOf(error);
            } catch (IllegalArgumentException e) {
                code = null;
            }
        }
        if (code == null) {
            if (httpCode == 400) {
                code = JalsaNoError.Code.INVALID_INPUT;
            } else if (httpCode == 401 || httpCode == 403) {
                code = JalsaNoError.Code.AUTH_INVALID;
            } else if (httpCode == 404 || httpCode == 410) {
                code = JalsaNoError.Code.TRANSACTION_EXPIRED;
            } else if (httpCode == 429) {
                code = JalsaNoError.Code.RATE_LIMITED;
            } else if (httpCode >= 500) {
                code = JalsaNoError.Code.TRANSIENT;
            } else {
                code = JalsaNoError.Code.UNKNOWN;
            }
        }
        return new DispatchHolder(4, code, error);
    }
}
