// Stand-in for the app's sign-in and account backend, which cannot be had here: the native sign-in
// API, the OpenID provider (tokens, revoke, userinfo, discovery) and the account paths, on the JDK
// http server of BackendServer (registered there with AuthRoutes.register). Accounts live in memory
// with salted PBKDF2 password hashes; verification and reset codes are issued and checked (each one
// is printed to the log, where a mail would go, and kept for lastCode); tokens are HMAC-signed JWTs
// whose session is checked on every call. Google and Apple can't be reached here: /google refuses
// the provider token, /apple/start only gives Apple's authorize page, and the web authorize answers
// the app's redirect with an error.
//
//   POST {base}/api/v1/native-auth/transactions                 start: a transaction and its challenge token
//   GET  .../transactions/{id}                                  its state
//   POST .../transactions/{id}/password|register|verification/confirm|verification/resend
//        |password-reset/request|password-reset/confirm|google|apple/start|claim|cancel
//   GET  /.well-known/openid-configuration, /api/v1/oauth/google/authorize
//   POST /protocol/openid-connect/token (authorization_code with PKCE S256, refresh_token), /revoke
//   GET  /api/v1/userinfo
//   GET|POST /api/v1/auth/me/devices, DELETE /api/v1/auth/me/devices/{deviceKey}
//   POST /api/v1/auth/me/password, POST /api/v1/account-deletion/request
//
// The native steps take the transaction's challenge token as Bearer token; the account paths the
// access token. Errors are {"error": CODE} with the HTTP status the app reads.
package backend;

import static backend.BackendServer.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves all of these paths from one handler that takes a class-wide lock for each request, so the
 * static maps and the signing key change one request at a time. A native transaction moves from
 * PENDING to VERIFICATION_REQUIRED or AUTHORIZED, then CLAIMED, or to CANCELLED at any point. A
 * claim turns it into a one-minute authorization code bound to the transaction's PKCE challenge,
 * nonce and device id. The token endpoint redeems that code once for a new session, an ID token,
 * an access token whose sid names the session, and the session's refresh token; a refresh grant
 * reissues only the access token, keeping the same session and refresh token. The account paths
 * accept an access token only while its signature, expiry, session and account all still hold, so
 * deleting a device or the account, or rotating the key, ends the tokens tied to them.
 */
public final class AuthRoutes implements HttpHandler {
    public static final String NATIVE = "/api/v1/native-auth/transactions";
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String REDIRECT_URI = "exampleauth://callback";
    public static final int MAX_DEVICES = 5;
    static final long TRANSACTION_SECONDS = 600L;
    static final long ACCESS_SECONDS = 3600L;
    static final long CODE_MS = 10L * 60L * 1000L;
    static final long RESEND_MS = 60L * 1000L;
    static final int MAX_WRONG_PASSWORDS = 5;

    static final SecureRandom RANDOM = new SecureRandom();
    static final byte[] SIGNING_KEY = new byte[32];

    static {
        RANDOM.nextBytes(SIGNING_KEY);
    }

    static final class Account {
        String sub;
        String email;
        byte[] salt;
        byte[] hash;
        boolean verified;
        String tier = "FREE";
        String verificationCode;
        long verificationSentAt;
        String resetCode;
        long resetSentAt;
        int wrongPasswords;
        final Map<String, Device> devices = new LinkedHashMap<>();
    }

    static final class Device {
        String key;
        String name = "";
        String model = "";
        String osVersion = "";
        String appVersion = "";
        long lastActiveAt;
    }

    static final class Transaction {
        String id;
        String challengeToken;
        String codeChallenge;
        String nonce;
        String deviceId;
        long expiresAt;
        String status = "PENDING";
        String email;
        String claimKey;
    }

    static final class Grant {
        String sub;
        String nonce;
        String codeChallenge;
        String deviceKey;
        long expiresAt;
    }

    static final class Session {
        String id;
        String sub;
        String deviceKey;
        String refreshToken;
    }

    static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    static final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
    static final Map<String, Grant> codes = new ConcurrentHashMap<>();
    static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    static final Map<String, String> lastCodes = new ConcurrentHashMap<>();

    /** Adds the routes to the server. */
    public static void register(HttpServer server) {
        AuthRoutes routes = new AuthRoutes();
        for (String prefix : new String[]{NATIVE, "/.well-known/openid-configuration", "/api/v1/oauth/google/authorize",
                "/protocol/openid-connect/", "/api/v1/userinfo", "/api/v1/auth/me/", "/api/v1/account-deletion/"}) {
            server.createContext(prefix, routes);
        }
    }

    /** The last code mailed to this address (verification or reset), as the log shows it; null if none. */
    public static String lastCode(String email) {
        return lastCodes.get(email.trim().toLowerCase());
    }

    /** Adds a verified account with this password (as a person who registered before). */
    public static synchronized void addAccount(String email, String password) {
        Account a = new Account();
        a.sub = UUID.randomUUID().toString();
        a.email = key(email);
        a.verified = true;
        setPassword(a, password);
        accounts.put(a.email, a);
    }

    /** Adds a device the account signed in on elsewhere; gives its key. */
    public static synchronized String addDevice(String email, String name) {
        Device d = new Device();
        d.key = UUID.randomUUID().toString();
        d.name = name;
        d.lastActiveAt = System.currentTimeMillis();
        accounts.get(key(email)).devices.put(d.key, d);
        return d.key;
    }

    /** Sets the account's plan tier (FREE, PRO), as a purchase on the backend would. */
    public static synchronized void setTier(String email, String tier) {
        accounts.get(key(email)).tier = tier;
    }

    /** Takes a new signing key, so every access token issued so far is refused (as after a key rotation). */
    public static synchronized void rotateSigningKey() {
        RANDOM.nextBytes(SIGNING_KEY);
    }

    /** Whether an account has this address. */
    public static synchronized boolean hasAccount(String email) {
        return accounts.containsKey(key(email));
    }

    /** The requests served so far, as "METHOD path", oldest first (the stand-in's one log). */
    public static List<String> requests() {
        return BackendServer.requests();
    }

    /** Forgets every account, transaction, code and session. */
    public static void reset() {
        accounts.clear();
        transactions.clear();
        codes.clear();
        sessions.clear();
        lastCodes.clear();
        BackendServer.clearRequests();
    }

    static final class Answer extends Exception {
        final int status;
        final String error;

        Answer(int status, String error) {
            super(error);
            this.status = status;
            this.error = error;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            BackendServer.record(method, path);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String base = BackendServer.baseUrl();
            try {
                synchronized (AuthRoutes.class) {
                    if (path.startsWith(NATIVE)) {
                        nativeAuth(exchange, method, path.substring(NATIVE.length()), body);
                    } else if (path.equals("/.well-known/openid-configuration")) {
                        // Discovery advertises jwks_uri and end_session_endpoint, but no branch
                        // serves them: their paths fall through to account(), which answers 401
                        // invalid_token without an access token and 404 NOT_FOUND with one. OpenID
                        // discovery expects jwks_uri to return the provider's signing keys; here
                        // tokens are HS256-signed with the in-memory key, which is never
                        // published.
                        send(exchange, 200, "{\"issuer\":" + q(base) + ",\"authorization_endpoint\":" + q(base + "/api/v1/oauth/google/authorize")
                                + ",\"token_endpoint\":" + q(base + "/protocol/openid-connect/token")
                                + ",\"revocation_endpoint\":" + q(base + "/protocol/openid-connect/revoke")
                                + ",\"userinfo_endpoint\":" + q(base + "/api/v1/userinfo")
                                + ",\"end_session_endpoint\":" + q(base + "/protocol/openid-connect/end-session")
                                + ",\"jwks_uri\":" + q(base + "/protocol/openid-connect/certs")
                                + ",\"response_types_supported\":[\"code\"],\"subject_types_supported\":[\"public\"]"
                                + ",\"id_token_signing_alg_values_supported\":[\"HS256\"],\"code_challenge_methods_supported\":[\"S256\"]}");
                    } else if (path.equals("/api/v1/oauth/google/authorize")) {
                        // Google can't be reached from here: the browser is sent back to the app with an error.
                        Map<String, String> query = BackendServer.params(exchange.getRequestURI().getRawQuery());
                        String location = REDIRECT_URI + "?error=temporarily_unavailable&error_description=google_unreachable"
                                + (query.containsKey("state") ? "&state=" + query.get("state") : "");
                        exchange.getResponseHeaders().set("Location", location);
                        exchange.sendResponseHeaders(302, -1);
                    } else if (path.equals("/protocol/openid-connect/token")) {
                        token(exchange, form(body));
                    } else if (path.equals("/protocol/openid-connect/revoke")) {
                        Map<String, String> form = form(body);
                        // As RFC 7009: an unknown token is answered 200 too.
                        sessions.values().removeIf(s -> s.refreshToken.equals(form.get("token")));
                        send(exchange, 200, "{}");
                    } else {
                        account(exchange, method, path, body);
                    }
                }
            } catch (Answer answer) {
                send(exchange, answer.status, "{\"error\":" + q(answer.error) + "}");
            }
        } catch (IOException | RuntimeException e) {
            try {
                send(exchange, 500, "{\"error\":" + q(String.valueOf(e)) + "}");
            } catch (IOException | RuntimeException alreadySent) {
                // the answer had begun
            }
        } finally {
            exchange.close();
        }
    }

    // ---- the native sign-in ----

    void nativeAuth(HttpExchange exchange, String method, String rest, String body) throws IOException, Answer {
        long now = System.currentTimeMillis();
        if (rest.isEmpty() || rest.equals("/")) {
            Map<String, Object> start = json(body);
            if (!"POST".equals(method) || !"S256".equals(start.get("codeChallengeMethod")) || isBlank(start.get("codeChallenge"))
                    || isBlank(start.get("nonce"))) {
                throw new Answer(400, "INVALID_INPUT");
            }
            Transaction t = new Transaction();
            t.id = UUID.randomUUID().toString();
            t.challengeToken = randomToken();
            t.codeChallenge = (String) start.get("codeChallenge");
            t.nonce = (String) start.get("nonce");
            t.deviceId = isBlank(start.get("deviceId")) ? UUID.randomUUID().toString() : (String) start.get("deviceId");
            t.expiresAt = now + TRANSACTION_SECONDS * 1000L;
            transactions.put(t.id, t);
            // Google (its server client id) and Apple are offered.
            send(exchange, 200, "{\"transactionId\":" + q(t.id) + ",\"challengeToken\":" + q(t.challengeToken) + ",\"expiresIn\":"
                    + TRANSACTION_SECONDS + ",\"status\":\"PENDING\",\"mode\":\"ENABLED\",\"version\":1,\"googleClientId\":\"google-server-client-id.example\",\"appleEnabled\":true}");
            return;
        }
        int slash = rest.indexOf('/', 1);
        String id = slash < 0 ? rest.substring(1) : rest.substring(1, slash);
        String step = slash < 0 ? "" : rest.substring(slash);
        Transaction t = transactions.get(id);
        if (t == null || now >= t.expiresAt) {
            throw new Answer(410, "TRANSACTION_EXPIRED");
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.equals("Bearer " + t.challengeToken)) {
            throw new Answer(401, "AUTH_INVALID");
        }
        if (step.isEmpty() && "GET".equals(method)) {
            sendState(exchange, t);
            return;
        }
        if (!"POST".equals(method)) {
            throw new Answer(405, "INVALID_INPUT");
        }
        if (step.equals("/cancel")) {
            t.status = "CANCELLED";
            sendState(exchange, t);
            return;
        }
        if (t.status.equals("CANCELLED") || (t.status.equals("CLAIMED") && !step.equals("/claim"))) {
            throw new Answer(409, t.status.equals("CANCELLED") ? "TRANSACTION_CANCELLED" : "AUTH_INVALID");
        }
        Map<String, Object> in = json(body);
        switch (step) {
            case "/password": {
                Account a = accounts.get(key(in.get("email")));
                if (a == null || a.hash == null || !matches(a, (String) in.get("password"))) {
                    throw new Answer(401, "INVALID_CREDENTIALS");
                }
                t.email = a.email;
                if (!a.verified) {
                    mailVerification(a, now);
                    t.status = "VERIFICATION_REQUIRED";
                } else {
                    t.status = "AUTHORIZED";
                }
                break;
            }
            case "/register": {
                String email = key(in.get("email"));
                String password = (String) in.get("password");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || !passwordAllowed(password)) {
                    throw new Answer(400, "INVALID_INPUT");
                }
                if (accounts.containsKey(email)) {
                    throw new Answer(409, "EMAIL_ALREADY_EXISTS");
                }
                Account a = new Account();
                a.sub = UUID.randomUUID().toString();
                a.email = email;
                setPassword(a, password);
                accounts.put(email, a);
                t.email = email;
                mailVerification(a, now);
                t.status = "VERIFICATION_REQUIRED";
                break;
            }
            case "/verification/confirm":
            case "/verification/resend": {
                Account a = t.email == null ? null : accounts.get(t.email);
                if (a == null || !t.status.equals("VERIFICATION_REQUIRED")) {
                    throw new Answer(409, "INVALID_INPUT");
                }
                if (step.equals("/verification/resend")) {
                    if (now - a.verificationSentAt < RESEND_MS) {
                        throw new Answer(429, "RATE_LIMITED");
                    }
                    mailVerification(a, now);
                    break;
                }
                if (a.verificationCode == null || now - a.verificationSentAt > CODE_MS
                        || !a.verificationCode.equals(String.valueOf(in.get("code")).trim())) {
                    throw new Answer(400, "INVALID_VERIFICATION_CODE");
                }
                a.verified = true;
                a.verificationCode = null;
                t.status = "AUTHORIZED";
                break;
            }
            case "/password-reset/request": {
                // The answer is the same whether the address has an account or not.
                Account a = accounts.get(key(in.get("email")));
                t.email = key(in.get("email"));
                if (a != null) {
                    if (a.resetCode != null && now - a.resetSentAt < RESEND_MS) {
                        throw new Answer(429, "RATE_LIMITED");
                    }
                    a.resetCode = sixDigits();
                    a.resetSentAt = now;
                    mail(a.email, "password reset", a.resetCode);
                }
                break;
            }
            case "/password-reset/confirm": {
                Account a = accounts.get(key(in.get("email")));
                String code = String.valueOf(in.get("code")).trim();
                if (a == null || a.resetCode == null || now - a.resetSentAt > CODE_MS || !a.resetCode.equals(code)) {
                    throw new Answer(400, "INVALID_RESET_CODE");
                }
                if (!passwordAllowed((String) in.get("newPassword"))) {
                    throw new Answer(400, "INVALID_INPUT");
                }
                setPassword(a, (String) in.get("newPassword"));
                a.resetCode = null;
                // The mail reached the owner, so the address counts as verified.
                a.verified = true;
                a.wrongPasswords = 0;
                break;
            }
            case "/google":
                // Google's ID tokens can't be checked against Google from here.
                throw new Answer(401, "INVALID_PROVIDER_TOKEN");
            case "/apple/start":
                send(exchange, 200, "{\"authorizeUrl\":" + q("https://appleid.apple.com/auth/authorize?response_type=code&response_mode=form_post&state="
                        + t.id) + "}");
                return;
            case "/claim": {
                String claimKey = exchange.getRequestHeaders().getFirst("X-Claim-Key");
                // A claim that failed on the app's side may be tried again with the same claim key.
                if (isBlank(claimKey) || !(t.status.equals("AUTHORIZED") || (t.status.equals("CLAIMED") && claimKey.equals(t.claimKey)))) {
                    throw new Answer(409, "AUTH_INVALID");
                }
                Grant g = new Grant();
                g.sub = accounts.get(t.email).sub;
                g.nonce = t.nonce;
                g.codeChallenge = t.codeChallenge;
                g.deviceKey = t.deviceId;
                g.expiresAt = now + 60_000L;
                String code = randomToken();
                codes.put(code, g);
                t.claimKey = claimKey;
                t.status = "CLAIMED";
                send(exchange, 200, "{\"code\":" + q(code) + "}");
                return;
            }
            default:
                throw new Answer(404, "INVALID_INPUT");
        }
        sendState(exchange, t);
    }

    void sendState(HttpExchange exchange, Transaction t) throws IOException {
        send(exchange, 200, "{\"transactionId\":" + q(t.id) + ",\"status\":" + q(t.status)
                + (t.email != null ? ",\"email\":" + q(t.email) : "") + "}");
    }

    void mailVerification(Account a, long now) {
        a.verificationCode = sixDigits();
        a.verificationSentAt = now;
        mail(a.email, "verification", a.verificationCode);
    }

    static void mail(String email, String what, String code) {
        lastCodes.put(email, code);
        System.out.println("[backend mail] to " + email + ": " + what + " code " + code);
    }

    // ---- the OpenID provider ----

    void token(HttpExchange exchange, Map<String, String> form) throws IOException, Answer {
        long now = System.currentTimeMillis();
        if (!CLIENT_ID.equals(form.get("client_id"))) {
            throw new Answer(401, "invalid_client");
        }
        Session session;
        String idToken = null;
        if ("authorization_code".equals(form.get("grant_type"))) {
            Grant g = codes.remove(String.valueOf(form.get("code")));
            if (g == null || now > g.expiresAt || !REDIRECT_URI.equals(form.get("redirect_uri"))
                    || form.get("code_verifier") == null || !g.codeChallenge.equals(s256(form.get("code_verifier")))) {
                throw new Answer(400, "invalid_grant");
            }
            Account a = bySub(g.sub);
            if (a == null) {
                throw new Answer(400, "invalid_grant");
            }
            session = new Session();
            session.id = UUID.randomUUID().toString();
            session.sub = a.sub;
            session.deviceKey = g.deviceKey;
            session.refreshToken = randomToken();
            sessions.put(session.id, session);
            Device d = a.devices.computeIfAbsent(g.deviceKey, k -> new Device());
            d.key = g.deviceKey;
            d.lastActiveAt = now;
            idToken = jwt("{\"iss\":" + q(BackendServer.baseUrl()) + ",\"sub\":" + q(a.sub) + ",\"aud\":" + q(CLIENT_ID)
                    + ",\"azp\":" + q(CLIENT_ID) + ",\"email\":" + q(a.email) + ",\"email_verified\":true,\"nonce\":" + q(g.nonce)
                    + ",\"iat\":" + now / 1000L + ",\"exp\":" + (now / 1000L + ACCESS_SECONDS) + "}");
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            session = null;
            for (Session s : sessions.values()) {
                if (s.refreshToken.equals(form.get("refresh_token"))) {
                    session = s;
                }
            }
            if (session == null || bySub(session.sub) == null) {
                throw new Answer(400, "invalid_grant");
            }
        } else {
            throw new Answer(400, "unsupported_grant_type");
        }
        Account a = bySub(session.sub);
        String access = jwt("{\"iss\":" + q(BackendServer.baseUrl()) + ",\"sub\":" + q(a.sub) + ",\"client_id\":" + q(CLIENT_ID)
                + ",\"sid\":" + q(session.id) + ",\"email\":" + q(a.email) + ",\"has_password\":" + (a.hash != null)
                + ",\"entitlements\":{\"halo\":" + q(a.tier) + "},\"iat\":" + now / 1000L + ",\"exp\":" + (now / 1000L + ACCESS_SECONDS) + "}");
        send(exchange, 200, "{\"access_token\":" + q(access) + ",\"token_type\":\"Bearer\",\"expires_in\":" + ACCESS_SECONDS
                + ",\"refresh_token\":" + q(session.refreshToken) + (idToken != null ? ",\"id_token\":" + q(idToken) : "")
                + ",\"scope\":\"openid profile email\"}");
    }

    // ---- the account paths ----

    void account(HttpExchange exchange, String method, String path, String body) throws IOException, Answer {
        Session session = session(exchange);
        Account a = bySub(session.sub);
        long now = System.currentTimeMillis();
        if (path.equals("/api/v1/userinfo")) {
            send(exchange, 200, "{\"sub\":" + q(a.sub) + ",\"email\":" + q(a.email) + ",\"email_verified\":" + a.verified
                    + ",\"entitlements\":{\"halo\":" + q(a.tier) + "}}");
        } else if (path.equals("/api/v1/auth/me/devices") && "GET".equals(method)) {
            StringBuilder out = new StringBuilder("{\"devices\":[");
            String sep = "";
            for (Device d : a.devices.values()) {
                out.append(sep).append("{\"deviceKey\":").append(q(d.key)).append(",\"deviceName\":").append(q(d.name))
                        .append(",\"deviceModel\":").append(q(d.model)).append(",\"appName\":\"HaloSwan\",\"platform\":\"ANDROID\"")
                        .append(",\"osVersion\":").append(q(d.osVersion)).append(",\"appVersion\":").append(q(d.appVersion))
                        .append(",\"lastActiveAt\":").append(q(Instant.ofEpochMilli(d.lastActiveAt).toString()))
                        .append(",\"currentDevice\":").append(d.key.equals(session.deviceKey)).append('}');
                sep = ",";
            }
            send(exchange, 200, out.append("],\"activeDeviceCount\":").append(a.devices.size()).append(",\"maxDevices\":")
                    .append(MAX_DEVICES).append('}').toString());
        } else if (path.equals("/api/v1/auth/me/devices") && "POST".equals(method)) {
            Map<String, Object> in = json(body);
            Device d = a.devices.computeIfAbsent(session.deviceKey, k -> new Device());
            d.key = session.deviceKey;
            d.name = str(in.get("deviceName"));
            d.model = str(in.get("deviceModel"));
            d.osVersion = str(in.get("osVersion"));
            d.appVersion = str(in.get("appVersion"));
            d.lastActiveAt = now;
            send(exchange, 200, "{}");
        } else if (path.startsWith("/api/v1/auth/me/devices/") && "DELETE".equals(method)) {
            String deviceKey = URLDecoder.decode(path.substring("/api/v1/auth/me/devices/".length()), "UTF-8");
            if (a.devices.remove(deviceKey) == null) {
                throw new Answer(404, "DEVICE_NOT_FOUND");
            }
            // The device's sessions end with it.
            sessions.values().removeIf(s -> s.sub.equals(a.sub) && s.deviceKey.equals(deviceKey));
            send(exchange, 200, "{}");
        } else if (path.equals("/api/v1/auth/me/password") && "POST".equals(method)) {
            Map<String, Object> in = json(body);
            String newPassword = (String) in.get("newPassword");
            if ("SET".equals(in.get("mode"))) {
                if (a.hash != null) {
                    throw new Answer(409, "PASSWORD_ALREADY_SET");
                }
            } else if ("CHANGE".equals(in.get("mode"))) {
                if (a.wrongPasswords >= MAX_WRONG_PASSWORDS) {
                    throw new Answer(429, "RATE_LIMITED");
                }
                if (a.hash == null || !matches(a, (String) in.get("currentPassword"))) {
                    a.wrongPasswords++;
                    throw new Answer(403, "CURRENT_PASSWORD_INCORRECT");
                }
            } else {
                throw new Answer(400, "INVALID_INPUT");
            }
            if (!passwordAllowed(newPassword)) {
                throw new Answer(422, "INVALID_INPUT");
            }
            a.wrongPasswords = 0;
            setPassword(a, newPassword);
            send(exchange, 200, "{}");
        } else if (path.equals("/api/v1/account-deletion/request") && "POST".equals(method)) {
            accounts.remove(a.email);
            sessions.values().removeIf(s -> s.sub.equals(a.sub));
            send(exchange, 202, "{\"status\":\"DELETED\"}");
        } else {
            throw new Answer(404, "NOT_FOUND");
        }
    }

    /** The session of the request's access token: signed here, not expired, its session and account still there. */
    static Session session(HttpExchange exchange) throws Answer {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, Object> claims = auth == null || !auth.startsWith("Bearer ") ? null : verify(auth.substring(7));
        Session session = claims == null ? null : sessions.get(str(claims.get("sid")));
        if (session == null || bySub(session.sub) == null
                || ((Number) claims.get("exp")).longValue() <= System.currentTimeMillis() / 1000L) {
            throw new Answer(401, "invalid_token");
        }
        return session;
    }

    // ---- passwords, tokens ----

    /** The rule the app's PasswordPolicy checks too: 8 to 12 characters. */
    static boolean passwordAllowed(String password) {
        return password != null && password.length() >= 8 && password.length() <= 12;
    }

    static void setPassword(Account a, String password) {
        a.salt = new byte[16];
        RANDOM.nextBytes(a.salt);
        a.hash = pbkdf2(password, a.salt);
    }

    static boolean matches(Account a, String password) {
        return password != null && MessageDigest.isEqual(a.hash, pbkdf2(password, a.salt));
    }

    static byte[] pbkdf2(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String jwt(String payload) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String head = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        return head + "." + b64.encodeToString(hmac(head));
    }

    /** The claims of a token signed here, else null. */
    static Map<String, Object> verify(String token) {
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        byte[] signature;
        try {
            signature = Base64.getUrlDecoder().decode(parts[2]);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!MessageDigest.isEqual(signature, hmac(parts[0] + "." + parts[1]))) {
            return null;
        }
        return json(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
    }

    static byte[] hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNING_KEY, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String s256(String verifier) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String randomToken() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String sixDigits() {
        return String.format("%06d", RANDOM.nextInt(1_000_000));
    }

    static Account bySub(String sub) {
        for (Account a : accounts.values()) {
            if (a.sub.equals(sub)) {
                return a;
            }
        }
        return null;
    }

    static String key(Object email) {
        return email == null ? "" : email.toString().trim().toLowerCase();
    }

    static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    static String str(Object value) {
        return value == null ? "" : value.toString();
    }

    static String q(String value) {
        return BackendServer.quote(value);
    }

    static Map<String, String> form(String body) {
        return BackendServer.params(body);
    }

    /**
     * A flat JSON object's members (strings, numbers, true/false/null); a nested object is read as
     * its members. Malformed text gives what was read before it.
     */
    static Map<String, Object> json(String text) {
        Map<String, Object> out = new LinkedHashMap<>();
        int[] at = {0};
        try {
            readObject(text, at, out);
        } catch (RuntimeException malformed) {
            // what was read stays
        }
        return out;
    }

    static void readObject(String s, int[] at, Map<String, Object> out) {
        skip(s, at);
        if (s.charAt(at[0]) != '{') {
            return;
        }
        at[0]++;
        while (true) {
            skip(s, at);
            if (s.charAt(at[0]) == '}') {
                at[0]++;
                return;
            }
            String name = readString(s, at);
            skip(s, at);
            at[0]++; // ':'
            skip(s, at);
            char c = s.charAt(at[0]);
            Object value;
            if (c == '"') {
                value = readString(s, at);
            } else if (c == '{') {
                Map<String, Object> inner = new LinkedHashMap<>();
                readObject(s, at, inner);
                value = inner;
            } else {
                int start = at[0];
                while (",}] \n\r\t".indexOf(s.charAt(at[0])) < 0) {
                    at[0]++;
                }
                String raw = s.substring(start, at[0]);
                value = raw.equals("null") ? null : raw.equals("true") ? Boolean.TRUE : raw.equals("false") ? Boolean.FALSE
                        : raw.contains(".") ? (Object) Double.valueOf(raw) : (Object) Long.valueOf(raw);
            }
            out.put(name, value);
            skip(s, at);
            if (s.charAt(at[0]) == ',') {
                at[0]++;
            }
        }
    }

    static String readString(String s, int[] at) {
        StringBuilder out = new StringBuilder();
        at[0]++; // opening quote
        while (true) {
            char c = s.charAt(at[0]++);
            if (c == '"') {
                return out.toString();
            }
            if (c == '\\') {
                char e = s.charAt(at[0]++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u': out.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16)); at[0] += 4; break;
                    default: out.append(e);
                }
            } else {
                out.append(c);
            }
        }
    }

    static void skip(String s, int[] at) {
        while (Character.isWhitespace(s.charAt(at[0]))) {
            at[0]++;
        }
    }
}
