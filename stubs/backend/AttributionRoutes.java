// Stand-in for the app's install attribution and first-open backend, which cannot be had here. Routes of
// BackendServer (which records each request, then hands it here), doing the real work in memory:
//
//   POST /api/v1/install-context   the acquisition record (JSON: app_id, product_id, package_name, referrer_source,
//                                  ..., payload_hash, collected_at_ms, firebase_app_instance_id). Resolves the
//                                  Play install referrer it carries: utm_source/utm_medium/utm_campaign of a
//                                  referrer give attribution_status ATTRIBUTED, utm_medium=organic or no utm_source
//                                  ORGANIC; a record without a referrer {"unverifiable":true}. The answer is
//                                  {"context":{context_id, payload_hash, attribution_status, firebase_app_instance_id,
//                                  utm_*, raw_referrer}}; the same payload_hash gets the same context_id again.
//                                  A record without package_name, app_id, product_id or payload_hash gives 422.
//   POST /api/v1/first-open        {device_id, package_name, first_open_at_ms, ts_ms}: ts_ms must lie within
//                                  FIRST_OPEN_WINDOW_MS of this server's clock (system property
//                                  backend.firstOpenWindowMs overrides it), else 401 {"reason":"ts_out_of_window"}
//                                  with the header X-Halopay-Server-Time-Ms; a device is kept with its first
//                                  report's first_open_at_ms; the answer is {"ok":true}. No device_id gives 400.
//                                  This server's clock runs backend.clockSkewMs (system property, default 0)
//                                  ahead of the machine's, as a real server's may differ from a device's.
//
// The paths are those of install_context_url and first_open_url in src/main/assets/haloswan_hosts.properties.
package backend;

import static backend.BackendServer.send;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AttributionRoutes {
    static final String PATH_INSTALL_CONTEXT = "/api/v1/install-context";
    static final String PATH_FIRST_OPEN = "/api/v1/first-open";

    /** How far a first-open report's ts_ms may lie from this server's clock, either way. */
    public static final long FIRST_OPEN_WINDOW_MS = 5L * 60L * 1000L;

    /** Resolved contexts: payload_hash -> context JSON. */
    private static final Map<String, String> contexts = new LinkedHashMap<>();
    /** First opens: device_id -> first_open_at_ms of its first accepted report. */
    private static final Map<String, String> firstOpens = new LinkedHashMap<>();

    private AttributionRoutes() {
    }

    /** Forgets the contexts and first opens of earlier requests (tests start clean). */
    public static synchronized void reset() {
        contexts.clear();
        firstOpens.clear();
    }

    /** The devices whose first open was accepted. */
    public static synchronized Map<String, String> firstOpens() {
        return new LinkedHashMap<>(firstOpens);
    }

    /** The contexts resolved so far, by payload_hash. */
    public static synchronized Map<String, String> contexts() {
        return new LinkedHashMap<>(contexts);
    }

    /** Serves a path of this file and gives true, or gives false for a path that is not one. */
    static boolean handle(HttpExchange exchange, String method, String path) throws IOException {
        if (!path.equals(PATH_INSTALL_CONTEXT) && !path.equals(PATH_FIRST_OPEN)) {
            return false;
        }
        if (!"POST".equals(method)) {
            send(exchange, 405, BackendServer.error(405, "method not allowed: " + method));
            return true;
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (path.equals(PATH_INSTALL_CONTEXT)) {
            installContext(exchange, body);
        } else {
            firstOpen(exchange, body);
        }
        return true;
    }

    private static void installContext(HttpExchange exchange, String body) throws IOException {
        String hash = PayRoutes.field(body, "payload_hash");
        for (String required : new String[]{"package_name", "app_id", "product_id", "payload_hash"}) {
            if (PayRoutes.field(body, required) == null) {
                send(exchange, 422, BackendServer.error(422, required + " missing"));
                return;
            }
        }
        String referrer = PayRoutes.field(body, "referrer_source");
        if (referrer == null || referrer.isEmpty()) {
            send(exchange, 200, "{\"unverifiable\":true}");
            return;
        }
        String context;
        synchronized (AttributionRoutes.class) {
            context = contexts.get(hash);
            if (context == null) {
                Map<String, String> utm = BackendServer.params(referrer);
                String source = utm.get("utm_source");
                boolean organic = source == null || "organic".equals(utm.get("utm_medium"));
                StringBuilder out = new StringBuilder("{\"context_id\":")
                        .append(BackendServer.quote("ctx-" + (contexts.size() + 1) + "-" + hash.substring(0, Math.min(8, hash.length()))))
                        .append(",\"payload_hash\":").append(BackendServer.quote(hash))
                        .append(",\"attribution_status\":").append(organic ? "\"ORGANIC\"" : "\"ATTRIBUTED\"")
                        .append(",\"firebase_app_instance_id\":").append(BackendServer.quote(PayRoutes.field(body, "firebase_app_instance_id")));
                for (String key : new String[]{"utm_source", "utm_medium", "utm_campaign"}) {
                    if (utm.get(key) != null) {
                        out.append(",\"").append(key).append("\":").append(BackendServer.quote(utm.get(key)));
                    }
                }
                context = out.append(",\"raw_referrer\":").append(BackendServer.quote(referrer)).append('}').toString();
                contexts.put(hash, context);
            }
        }
        send(exchange, 200, "{\"context\":" + context + "}");
    }

    private static void firstOpen(HttpExchange exchange, String body) throws IOException {
        String deviceId = PayRoutes.field(body, "device_id");
        if (deviceId == null || deviceId.isEmpty()) {
            send(exchange, 400, BackendServer.error(400, "device_id missing"));
            return;
        }
        long now = System.currentTimeMillis() + Long.parseLong(System.getProperty("backend.clockSkewMs", "0"));
        long window = Long.parseLong(System.getProperty("backend.firstOpenWindowMs", Long.toString(FIRST_OPEN_WINDOW_MS)));
        String ts = PayRoutes.field(body, "ts_ms");
        long tsMs;
        try {
            tsMs = Long.parseLong(ts);
        } catch (RuntimeException e) {
            tsMs = Long.MIN_VALUE;
        }
        if (tsMs == Long.MIN_VALUE || Math.abs(now - tsMs) > window) {
            exchange.getResponseHeaders().set("X-Halopay-Server-Time-Ms", Long.toString(now));
            send(exchange, 401, "{\"ok\":false,\"reason\":\"ts_out_of_window\"}");
            return;
        }
        synchronized (AttributionRoutes.class) {
            firstOpens.putIfAbsent(deviceId, PayRoutes.field(body, "first_open_at_ms"));
        }
        send(exchange, 200, "{\"ok\":true}");
    }
}
