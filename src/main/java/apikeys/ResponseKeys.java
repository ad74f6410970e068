package apikeys;

/**
 * The field names of the backend's reply envelope.
 */
public final class ResponseKeys {
    public final String code = "code";
    public final String key = "key";
    public final String extras = "extras";
    public final String data = "data";
    public final String exp = "exp";
    public final String message = "message";
    public final String msg = "msg";
}
