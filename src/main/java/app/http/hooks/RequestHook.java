package app.http.hooks;

/**
 * A hook that every RequestCall runs: type 0 logs the request, any other type needs the request's
 * query map.
 */
public final class RequestHook {
    public final int type;

    public RequestHook(int type) {
        this.type = type;
    }
}
