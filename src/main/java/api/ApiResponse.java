package api;

import com.fenrivel.haloswan.http.model.HttpResponseBodyKind;

import okhttp3.Response;

/**
 * The result of one call to the app's backend: the fields of its envelope ({code, key, extras, data,
 * message|msg}), the HTTP response they came in, or the local error of a call that got no usable
 * answer.
 */
public final class ApiResponse {
    /**
     * The envelope's code as text ("200" is success), or a local one: "04" for a failed call, "05"
     * for an unknown host, "01" for a rejected VIP reply.
     */
    public String code = "";
    /**
     * The envelope's "key": the key of the server fields in a server list.
     */
    public String key;
    /**
     * The envelope's "extras" as JSON text (vip_display, vip_display_ver).
     */
    public String extras;
    /**
     * The envelope's "data" parsed into the requested class (a list for an array).
     */
    public Object data;
    /**
     * The response body as received.
     */
    public String body;
    public String message;
    public String errorMessage;
    public String errorDetail;
    public Throwable error;
    public HttpResponseBodyKind bodyKind = HttpResponseBodyKind.UNKNOWN;
    public Response httpResponse;
    /**
     * The HTTP status of a route that gave no response object.
     */
    public int statusCode;
}
