// Stand-in for the app's billing and access backend (VPN access grants, the VIP list, purchase links, the
// device's subscriptions, customer registration, the home offer), which cannot be had here. Routes of
// BackendServer (which records each request, then hands it here), doing the real work from the data files
// pay.json, vip.json and home_offer.json (a test puts its own in the folder of system property backend.dir):
//
//   POST /api/v1/vpn-access/grants      {client_id, package_name, product, device_id, app_version}: a device
//                                       that pay.json's entitled_devices names, or that a linked purchase made
//                                       entitled, gets 200 {access_grant, tier: "PRO", expires_at (s)}; one in
//                                       pending_devices 202 {code: ENTITLEMENT_PENDING, retry_after_seconds};
//                                       any other 403 {code: NO_ENTITLEMENT}; a wrong client 400 INVALID_CLIENT
//   /api/server/short/A/vip/            the VIP list (vip.json), for a grant this server issued and that has not
//                                       run out, with a valid sign (as the server list); else 403
//   POST /api/v1/iap/google/link        links a purchase token to the device (deviceId); a token that pay.json's
//                                       linked_purchases or an earlier link holds for another owner gives 409
//                                       {conflictReason, ownerEmail}; a new link makes the device entitled
//   GET  /api/v1/app/me/subscriptions   ?deviceId=: the subscriptions linked to the device (a JSON array)
//   POST /api/v1/customers/ensure       {externalId, identityType, deviceId}: registers the customer
//   GET  /api/v1/app/home-offer         ?deviceId=: home_offer.json (the offer), or {"show":false} for a device
//                                       that holds a linked purchase or is entitled
//
// Billing itself is Play's: nothing here checks a token with Google, so a purchase token is linked as sent.
package backend;

import static backend.BackendServer.send;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PayRoutes {
    static final String PATH_GRANTS = "/api/v1/vpn-access/grants";
    static final String PATH_VIP = "/api/server/short/A/vip/";
    static final String PATH_LINK = "/api/v1/iap/google/link";
    static final String PATH_SUBSCRIPTIONS = "/api/v1/app/me/subscriptions";
    static final String PATH_ENSURE = "/api/v1/customers/ensure";
    static final String PATH_HOME_OFFER = "/api/v1/app/home-offer";

    /** How long a grant lasts. */
    static final long GRANT_SECONDS = 24L * 3600L;

    /** Issued grants: grant -> expiry in ms. */
    private static final Map<String, Long> grants = new LinkedHashMap<>();
    /** Linked purchases: token -> {deviceId, productId, ownerEmail}. */
    private static final Map<String, String[]> links = new LinkedHashMap<>();
    /** Registered customers: externalId -> deviceId. */
    private static final Map<String, String> customers = new LinkedHashMap<>();

    private PayRoutes() {
    }

    /** Forgets the grants, links and customers of earlier requests (tests start clean). */
    public static synchronized void reset() {
        grants.clear();
        links.clear();
        customers.clear();
    }

    /** Serves a path of this file and gives true, or gives false for a path that is not one. */
    static boolean handle(HttpExchange exchange, String method, String path) throws IOException {
        if (!path.equals(PATH_GRANTS) && !path.equals(PATH_VIP) && !path.equals(PATH_LINK)
                && !path.equals(PATH_SUBSCRIPTIONS) && !path.equals(PATH_ENSURE) && !path.equals(PATH_HOME_OFFER)) {
            return false;
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> query = BackendServer.params(exchange.getRequestURI().getRawQuery());
        boolean post = "POST".equals(method);
        if (path.equals(PATH_GRANTS) && post) {
            grant(exchange, body);
        } else if (path.equals(PATH_VIP)) {
            Map<String, String> form = post ? BackendServer.params(body) : query;
            vip(exchange, form);
        } else if (path.equals(PATH_LINK) && post) {
            link(exchange, body);
        } else if (path.equals(PATH_SUBSCRIPTIONS) && !post) {
            send(exchange, 200, subscriptions(query.get("deviceId")));
        } else if (path.equals(PATH_ENSURE) && post) {
            String externalId = field(body, "externalId");
            if (externalId == null) {
                send(exchange, 400, BackendServer.error(400, "externalId missing"));
                return true;
            }
            synchronized (PayRoutes.class) {
                customers.put(externalId, field(body, "deviceId"));
            }
            send(exchange, 200, "{\"externalId\":" + BackendServer.quote(externalId) + "}");
        } else if (path.equals(PATH_HOME_OFFER) && !post) {
            String deviceId = query.get("deviceId");
            boolean paid = deviceId != null && !deviceId.isEmpty() && isEntitled(deviceId);
            send(exchange, 200, paid ? "{\"show\":false,\"reason\":\"SUBSCRIBED\"}" : BackendServer.fill(BackendServer.readData("home_offer.json")));
        } else {
            send(exchange, 405, BackendServer.error(405, "method not allowed: " + method));
        }
        return true;
    }

    private static void grant(HttpExchange exchange, String body) throws IOException {
        if (!"halo-android".equals(field(body, "client_id"))) {
            send(exchange, 400, "{\"code\":\"INVALID_CLIENT\",\"message\":\"unknown client\"}");
            return;
        }
        String deviceId = field(body, "device_id");
        if (deviceId == null || deviceId.isEmpty()) {
            send(exchange, 400, "{\"code\":\"INVALID_REQUEST\",\"message\":\"device_id missing\"}");
            return;
        }
        String pay = BackendServer.readData("pay.json");
        Matcher pending = Pattern.compile("\"" + Pattern.quote(deviceId) + "\"\\s*:\\s*(\\d+)")
                .matcher(section(pay, "pending_devices"));
        if (isEntitled(deviceId)) {
            String grant = UUID.randomUUID().toString();
            long expiresAt = System.currentTimeMillis() / 1000L + GRANT_SECONDS;
            synchronized (PayRoutes.class) {
                grants.put(grant, expiresAt * 1000L);
            }
            send(exchange, 200, "{\"access_grant\":" + BackendServer.quote(grant) + ",\"tier\":\"PRO\",\"expires_at\":" + expiresAt + "}");
        } else if (pending.find()) {
            send(exchange, 202, "{\"code\":\"ENTITLEMENT_PENDING\",\"retry_after_seconds\":" + pending.group(1) + "}");
        } else {
            send(exchange, 403, "{\"code\":\"NO_ENTITLEMENT\",\"message\":\"no active subscription\"}");
        }
    }

    private static void vip(HttpExchange exchange, Map<String, String> form) throws IOException {
        String grant = form.get("grant");
        Long expiry;
        synchronized (PayRoutes.class) {
            expiry = grant == null ? null : grants.get(grant);
        }
        if (expiry == null || expiry <= System.currentTimeMillis()) {
            send(exchange, 403, BackendServer.error(403, "no valid grant"));
        } else if (!BackendServer.isValidSign(form.get("sign"), System.currentTimeMillis())) {
            send(exchange, 403, BackendServer.error(403, "invalid sign"));
        } else {
            send(exchange, 200, BackendServer.encryptFields(BackendServer.fill(BackendServer.readData("vip.json"))));
        }
    }

    private static void link(HttpExchange exchange, String body) throws IOException {
        String token = field(body, "purchaseToken");
        String deviceId = field(body, "deviceId");
        if (deviceId == null) {
            String externalId = field(body, "externalId");
            deviceId = externalId != null && externalId.startsWith("device:") ? externalId.substring(7) : externalId;
        }
        if (token == null || deviceId == null) {
            send(exchange, 400, BackendServer.error(400, "purchaseToken and deviceId needed"));
            return;
        }
        String[] owner;
        synchronized (PayRoutes.class) {
            owner = links.get(token);
        }
        if (owner == null) {
            Matcher known = Pattern.compile("\"" + Pattern.quote(token) + "\"\\s*:\\s*\"([^\"]*)\"")
                    .matcher(section(BackendServer.readData("pay.json"), "linked_purchases"));
            if (known.find()) {
                owner = new String[]{"", "", known.group(1)};
            }
        }
        if (owner != null && !owner[0].equals(deviceId)) {
            send(exchange, 409, "{\"conflictReason\":\"PURCHASE_OWNED_BY_ANOTHER_ACCOUNT\",\"ownerEmail\":"
                    + BackendServer.quote(owner[2]) + "}");
            return;
        }
        synchronized (PayRoutes.class) {
            links.put(token, new String[]{deviceId, field(body, "subscriptionId"), ""});
        }
        send(exchange, owner == null ? 201 : 200, "{\"linked\":true,\"homeOfferAttributionStatus\":"
                + (field(body, "episodeId") != null ? "\"ATTRIBUTED\"" : "\"NOT_APPLICABLE\"") + "}");
    }

    private static synchronized String subscriptions(String deviceId) {
        StringBuilder out = new StringBuilder("[");
        for (Map.Entry<String, String[]> link : links.entrySet()) {
            if (!link.getValue()[0].equals(deviceId)) {
                continue;
            }
            if (out.length() > 1) {
                out.append(',');
            }
            String product = link.getValue()[1] == null ? "" : link.getValue()[1];
            out.append("{\"id\":").append(BackendServer.quote(Integer.toHexString(link.getKey().hashCode())))
                    .append(",\"status\":\"ACTIVE\",\"source\":\"GOOGLE_PLAY\",\"platform\":\"ANDROID\"")
                    .append(",\"productKey\":\"halo\",\"providerProductId\":").append(BackendServer.quote(product))
                    .append(",\"providerPackageName\":\"com.fenrivel.haloswan\",\"autoRenewStatus\":true")
                    .append(",\"isOwner\":true,\"isAnonymous\":true}");
        }
        return out.append(']').toString();
    }

    /** Entitled: named in pay.json's entitled_devices, or holding a linked purchase. */
    static boolean isEntitled(String deviceId) throws IOException {
        synchronized (PayRoutes.class) {
            for (String[] link : links.values()) {
                if (link[0].equals(deviceId)) {
                    return true;
                }
            }
        }
        return section(BackendServer.readData("pay.json"), "entitled_devices").contains("\"" + deviceId + "\"");
    }

    /** The text of the object or array that follows "name": in the JSON text, or "". */
    static String section(String json, String name) {
        int at = json.indexOf("\"" + name + "\"");
        if (at < 0) {
            return "";
        }
        int open = json.indexOf(':', at) + 1;
        while (open < json.length() && Character.isWhitespace(json.charAt(open))) {
            open++;
        }
        int depth = 0;
        for (int i = open; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '{' || c == '[') {
                depth++;
            } else if ((c == '}' || c == ']') && --depth == 0) {
                return json.substring(open, i + 1);
            }
        }
        return "";
    }

    /** A top-level string (or number) field of a flat JSON object, or null. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-0-9.]+)").matcher(json);
        if (!m.find()) {
            return null;
        }
        return m.group(2) != null ? m.group(2).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\") : m.group(1);
    }

    /** The purchase tokens linked so far. */
    public static List<String> linkedTokens() {
        synchronized (PayRoutes.class) {
            return new ArrayList<>(links.keySet());
        }
    }
}
