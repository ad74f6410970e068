package checks;

import api.ApiResponse;

import app.http.request.JsonParser;
import app.http.request.RequestCall;

import com.fenrivel.haloswan.http.model.HttpResponseBodyKind;

import io.reactivex.functions.Function;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Kind 16 reads a RequestCall's HTTP response off the main thread into an ApiResponse: the body
 * (at most 2 MiB), what kind of body it was, and the envelope parsed by the request's handler. A
 * body that is no JSON envelope, or an envelope whose code is not "200", gives the response an
 * error instead of throwing.
 */
public final class ExpiryCheck implements Function {
    public static final long MAX_BODY_BYTES = 2097152L;

    public final Object owner;
    public final int kind;

    public ExpiryCheck(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public Object apply(Object value) throws Exception {
        RequestCall request = (RequestCall) this.owner;
        Response response = (Response) value;
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.httpResponse = response;
        apiResponse.statusCode = response.code();
        apiResponse.code = String.valueOf(response.code());
        try (ResponseBody body = response.body()) {
            if (body != null && body.contentLength() > MAX_BODY_BYTES) {
                apiResponse.bodyKind = HttpResponseBodyKind.TOO_LARGE;
            } else {
                String text = body == null ? null : body.string();
                apiResponse.body = text;
                apiResponse.bodyKind = text != null && text.length() > MAX_BODY_BYTES
                        ? HttpResponseBodyKind.TOO_LARGE : JsonParser.parseResponseKind(text);
            }
        }
        if (apiResponse.bodyKind == HttpResponseBodyKind.JSON) {
            try {
                request.responseHandler.parseResponse(apiResponse, apiResponse.body);
            } catch (Exception e) {
                apiResponse.error = e;
            }
        } else {
            apiResponse.error = new IOException("HTTP " + response.code() + ": " + apiResponse.bodyKind + " body");
        }
        if (apiResponse.error != null) {
            request.fillError(apiResponse, apiResponse.code);
        }
        return apiResponse;
    }
}
