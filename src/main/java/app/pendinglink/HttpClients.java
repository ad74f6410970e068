package app.pendinglink;

import com.fenrivel.haloswan.SwanApplication;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

/**
 * The HTTP client of the billing backend calls (links, device subscriptions, grants) and the JSON
 * media type of their bodies.
 */
public final class HttpClients {
    public static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");

    public static volatile OkHttpClient client;

    /** Built once from the application's client, with 15 s connect and 20 s read/write timeouts. */
    public static OkHttpClient getHttpClient() {
        OkHttpClient shared = client;
        if (shared == null) {
            synchronized (HttpClients.class) {
                shared = client;
                if (shared == null) {
                    SwanApplication application = SwanApplication.getInstance();
                    OkHttpClient base = application != null && application.httpClient != null
                            ? application.httpClient : new OkHttpClient();
                    shared = base.newBuilder()
                            .connectTimeout(15L, TimeUnit.SECONDS)
                            .readTimeout(20L, TimeUnit.SECONDS)
                            .writeTimeout(20L, TimeUnit.SECONDS)
                            .build();
                    client = shared;
                }
            }
        }
        return shared;
    }
}
