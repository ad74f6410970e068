/*
 * Turns per-server JSON parameter strings into validated TLS fragment profiles and Hysteria2
 * profiles, and builds a pipe-separated key describing which transport shaping applies to a
 * network type. Each resolver reads the raw string, checks a shared LRU cache, and otherwise goes
 * through parseJsonObject, readProfileName and requireExactFields before validating ranges or
 * cipher ids. Validation failures throw TransportProfileException with a reason code. The
 * resolvers catch these and return fallback profiles carrying that reason. Only successful results
 * are cached, so the caches hold no failures.
 */
package com.fenrivel.haloswan.vpn.transport;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.fenrivel.haloswan.ui.model.HaloServer;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import profile.CanonicalJsonWriter;
import profile.Hy2Profile;
import profile.TlsProfile;

public abstract class TransportProfileParser
{   
    /**
     * Checked in parseJsonObject before any parsing; longer input fails as invalid_params.
     */
    private static final int MAX_PARAM_CHARS = 2048;

    private static final String REASON_INVALID_PARAMS = "invalid_params";

    /**
     * Lowercase digit table for sha256Hex, where v>>>4 and v&0x0F index the two characters of one
     * byte.
     */
    public static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /**
     * Built with the name default, reason none, empty length, delay and cipher lists, and a
     * maxSplit of 0.
     */
    public static final TlsProfile DEFAULT_TLS_PROFILE = new TlsProfile("default",
            "none",
            Collections.EMPTY_LIST,
            Collections.EMPTY_LIST,
            0,
            Collections.EMPTY_LIST,
            "");

    /**
     * Returned for absent params, the literal null, or a well-formed default profile.
     */
    public static final Hy2Profile DEFAULT_HY2_PROFILE = new Hy2Profile("default",
            "none",
            null,
            true);

    /**
     * Replaces a gecko_v1 result when the server has neither obfs password; its reason is
     * missing_obfs.
     */
    public static final Hy2Profile SKIPPED_HY2_PROFILE = new Hy2Profile("skipped",
            "missing_obfs",
            null,
            false);

    /**
     * Shared across threads through the synchronized wrapper, this access-ordered LRU holds at
     * most 64 entries keyed by the raw tlsParams string.
     */
    public static final Map tlsProfileCache = Collections.synchronizedMap(new TransportProfileCache(16, 0.75f, true));

    public static final Map hy2ProfileCache = Collections.synchronizedMap(new TransportProfileCache(16, 0.75f, true));

    /**
     * Turns every RuntimeException from parsing into a profile carrying a reason, so bad params do
     * not escape to the caller.
     */
    public static TlsProfile resolveTlsProfile(HaloServer server)
    {
        String raw = (null == server) ? null : server.tlsParams;
        // A missing server, null params or the trimmed text null mean no shaping; this result
        // bypasses the cache entirely.
        if (null == raw || "null".equals(raw.trim())) {
            return TlsProfile.withReason("none");
        }

        // The key is the untrimmed raw string, so inputs differing only in whitespace get separate
        // entries.
        TlsProfile cached = (TlsProfile) tlsProfileCache.get(raw);
        if (null != cached) {
            return cached;
        }

        TlsProfile profile;
        try {
            JsonObject o = parseJsonObject(raw);
            String name = readProfileName(o);
            if ("default".equals(name)) {
                requireExactFields(o, new String[]{"profile"});
                profile = TlsProfile.withReason("none");
            }
            else if ("fragment_v1".equals(name)
                    || "cipher_fragment_v1".equals(name)) {
                boolean cipherMode = "cipher_fragment_v1".equals(name);
                // The key set must match exactly, so a cipherIds key on fragment_v1 fails as
                // invalid_fields.
                requireExactFields(o, cipherMode
                        ? new String[]{"profile", "lengths", "delays", "maxSplit", "cipherIds"}
                        : new String[]{"profile", "lengths", "delays", "maxSplit"});
                // Each list holds 1 to 8 range strings in normalized form, so "5-5" is stored as
                // "5".
                ArrayList lengths = parseRangeList(o.get("lengths"), 1, 2048);
                ArrayList delays = parseRangeList(o.get("delays"), 0, 20);
                JsonElement maxSplitElement = o.get("maxSplit");
                // The JSON text must be 1 to 3 digits with no leading zero, so values such as 2.0
                // or 1e1 fail before getAsInt. The value must then lie in 2..64.
                if (null == maxSplitElement
                        || !(maxSplitElement instanceof JsonPrimitive)
                        || !maxSplitElement.getAsJsonPrimitive().isNumber()
                        || !maxSplitElement.toString().matches("[1-9][0-9]{0,2}")) {
                    throw new TransportProfileException("invalid_max_split");
                }
                int maxSplit = maxSplitElement.getAsInt();
                if (maxSplit < 2 || maxSplit > 64) {
                    throw new TransportProfileException("invalid_max_split");
                }
                // Takes the largest upper bound among the normalized delay strings; for
                // ["5","2-8"] it is 8.
                int maxDelay = 0;
                for (Object ri : delays) {
                    maxDelay = Math.max(maxDelay, parseRange(0, 20, (String) ri)[1]);
                }
                // Limits the worst-case total delay; for example, maxSplit 10 with maxDelay 8
                // gives 80, within 1280.
                if ((long) maxSplit * maxDelay > 1280) {
                    throw new TransportProfileException("delay_budget");
                }
                ArrayList cipherIds = new ArrayList();
                ArrayList cipherNames = new ArrayList();
                if (cipherMode) {
                    JsonElement ciphersElement = o.get("cipherIds");
                    if (null == ciphersElement
                            || !(ciphersElement instanceof JsonArray)
                            || ciphersElement.getAsJsonArray().size() == 0
                            || ciphersElement.getAsJsonArray().size() > 8) {
                        throw new TransportProfileException("invalid_ciphers");
                    }
                    for (JsonElement ce : ciphersElement.getAsJsonArray()) {
                        if (!isStringPrimitive(ce)) {
                            throw new TransportProfileException("invalid_ciphers");
                        }
                        // Ids are lowercased first, so "C02B" matches the table and counts as a
                        // duplicate of "c02b".
                        String id = ce.getAsString().toLowerCase(Locale.ROOT);
                        if (!id.matches("[0-9a-f]{4}") || !CIPHER_SUITES.containsKey(id)) {
                            throw new TransportProfileException("unknown_cipher");
                        }
                        // c023 and c027 are listed in CIPHER_SUITES, so they pass the lookup above
                        // and fail here as forbidden_cipher rather than unknown_cipher.
                        if ("c023".equals(id) || "c027".equals(id)) {
                            throw new TransportProfileException("forbidden_cipher");
                        }
                        if (cipherIds.contains(id)) {
                            throw new TransportProfileException("duplicate_cipher");
                        }
                        cipherIds.add(id);
                        cipherNames.add((String) CIPHER_SUITES.get(id));
                    }
                }
                // For fragment_v1 both cipher lists are empty, giving an empty joined string;
                // cipher mode joins names with colons in input order.
                profile = new TlsProfile(name,
                        "none",
                        lengths,
                        delays,
                        maxSplit,
                        cipherIds,
                        String.join(":", cipherNames));
            }
            else {
                throw new TransportProfileException("unknown_profile");
            }
        }
        catch (TransportProfileException e) {
            // Keeps the specific failure code in the profile's reason.
            profile = TlsProfile.withReason(e.reason);
        }
        catch (RuntimeException ignored) {
            // Any other runtime failure, such as a Gson accessor error, collapses into
            // invalid_params.
            profile = TlsProfile.withReason(REASON_INVALID_PARAMS);
        }

        // Only profiles whose reason is none are cached, so a bad string is parsed again on every
        // call.
        if ("none".equals(profile.reason))
        {
            tlsProfileCache.put(raw, profile);
        }

        return profile;
    }

    /**
     * Parses "n" or "a-b" into an inclusive pair; numbers have at most four digits and no leading
     * zeros, so "007" fails as invalid_range. With lo 0 and hi 20, "2-8" gives [2,8] and "9" gives
     * [9,9], while "25" or "8-2" fail as range_budget.
     */
    public static int[] parseRange(int lo, int hi, String s)
    {
        if (!s.matches("(0|[1-9][0-9]{0,3})(-(0|[1-9][0-9]{0,3}))?")) 
            throw new TransportProfileException("invalid_range");

        String[] parts = s.split("-");
        int lower = Integer.parseInt(parts[0]);
        int upper = parts.length == 2 ? Integer.parseInt(parts[1]) : lower;

        if (lower < lo || upper > hi || lower > upper) 
            throw new TransportProfileException("range_budget");

        return new int[]{lower, upper};
    }

    public static Hy2Profile resolveHy2Profile(HaloServer server)
    {
        String raw = (null == server) ? null : server.hy2Params;
        Hy2Profile profile = DEFAULT_HY2_PROFILE;

        if (null != raw && !"null".equals(raw.trim())) {
            // The cache key ignores the server's passwords, so the obfs check below still runs on
            // cache hits.
            Hy2Profile cached = (Hy2Profile) hy2ProfileCache.get(raw);
            if (null != cached) {
                profile = cached;
            } else {

                try {
                    JsonObject o = parseJsonObject(raw);
                    String name = readProfileName(o);

                    if ("default".equals(name)) {
                        requireExactFields(o, new String[] {"profile"});
                    } else if ("gecko_v1".equals(name)) {
                        requireExactFields(o, new String[] {"profile", "packetSize"});
                        // packetSize must be a JSON string such as "100-200"; a bare number fails
                        // as invalid_packet_size.
                        if (!isStringPrimitive(o.get("packetSize"))) {
                            throw new TransportProfileException("invalid_packet_size");
                        }

                        // Bounds are 64 to 1200, and the stored text is normalized, so "300-300"
                        // becomes "300".
                        int[] r = parseRange(64, 1200, o.get("packetSize").getAsString());
                        profile = new Hy2Profile(
                                "gecko_v1",
                                "none",
                                formatRange(r),
                                true);
                    } else {
                        throw new TransportProfileException("unknown_profile");
                    }
                } catch (TransportProfileException e) {
                    profile = new Hy2Profile(
                            "skipped",
                            e.reason,
                            null,
                            false);
                } catch (RuntimeException ignored) {
                    profile = new Hy2Profile(
                            "skipped",
                            REASON_INVALID_PARAMS,
                            null,
                            false);
                }
                // Skipped results are not cached and are recomputed on every call.
                if (profile.valid)
                    hy2ProfileCache.put(raw, profile);
            }
        }

        // A gecko_v1 profile needs at least one non-empty obfs password on the server; otherwise
        // the shared skipped profile is returned.
        if ("gecko_v1".equals(profile.name)
                && null != server
                && (null == server.passwordObfs || server.passwordObfs.isEmpty())
                && (null == server.decryptPasswordObfs || server.decryptPasswordObfs.isEmpty())) {
            return SKIPPED_HY2_PROFILE;
        }
        return profile;
    }

    /**
     * tls and hysteria2 keys hold the profile name, the first 24 digest characters and the reason;
     * xhttp keys describe the request shape; any other type gives not_applicable.
     */
    public static String buildProfileKey(HaloServer server, String networkType)
    {
        boolean tls = "tls".equals(networkType);
        if (tls) {
            TlsProfile profile = resolveTlsProfile(server);
            return profile.name + "|" + profile.digest.substring(0, 24) + "|" + profile.reason;
        }

        boolean hy2 = "hysteria2".equals(networkType);
        if (hy2) {
            Hy2Profile profile = resolveHy2Profile(server);
            // This check counts both passwordObfs and decryptPasswordObfs, matching
            // resolveHy2Profile.
            if ("gecko_v1".equals(profile.name)
                    && (null == server
                    || ((null == server.passwordObfs || server.passwordObfs.isEmpty())
                    && (null == server.decryptPasswordObfs
                    || server.decryptPasswordObfs.isEmpty())))) {
                return "skipped|" + profile.digest.substring(0, 24) + "|missing_obfs";
            }
            // gecko_v1 appends its packet size, for example gecko_v1|<24 chars>|none|100-200.
            return profile.name + "|" + profile.digest.substring(0, 24) + "|" + profile.reason
                    + (null != profile.packetSize ? "|" + profile.packetSize : "");
        }

        boolean xhttp = "xhttp".equals(networkType);
        if (xhttp) {
            // The server's setting is used only when rayNet is xhttp and the value is non-empty;
            // otherwise tls is assumed.
            String transportSecurity = (null != server
                    && "xhttp".equals(server.rayNet)
                    && null != server.raySslSecurity
                    && !server.raySslSecurity.isEmpty())
                    ? server.raySslSecurity
                    : "tls";

            String canonicalTransport = null == transportSecurity
                    ? ""
                    : transportSecurity.trim().toLowerCase(Locale.US);
            // Only reality, after trimming and lowercasing, is kept; any other value, including
            // none, is treated as tls.
            String security = "reality".equals(canonicalTransport)
                    ? "reality"
                    : "tls";
            String mode = "stream-one";

            try {
                // Without xhttpParams this returns null and the key takes the no_padding shape;
                // any validation exception falls to the catch below.
                String padding = readXPaddingRange(server, security);
                return buildXhttpShape(security, mode, null != padding);
            } catch (RuntimeException invalid) {
                return new StringBuilder("skipped|xhttp_").append(security).append("_")
                        .append(normalizeXhttpMode(mode)).append("|invalid_request_shape").toString();
            }
        }

        return "not_applicable";
    }

    /**
     * Maps lowercase 4-hex-digit ids to TLS suite names, keeps insertion order, and rejects
     * changes.
     */
    public static final Map CIPHER_SUITES;

    static { 
        Map m = new LinkedHashMap();
        m.put("c02b", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256");
        m.put("c02f", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
        m.put("c02c", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384");
        m.put("c030", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384");
        m.put("cca9", "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256");
        m.put("cca8", "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256");
        m.put("c023", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256");
        m.put("c027", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
        CIPHER_SUITES = Collections.unmodifiableMap(m); }

    /**
     * Produces 64 lowercase hex characters from the UTF-8 bytes. Masking with 0xFF turns a byte
     * such as -85 into 171, written as ab. Checked failures are rethrown unchecked.
     */
    public static String sha256Hex(String s) {
        try { 
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            char[] h = new char[d.length * 2];
            for (int i = 0; i < d.length; i++) { 
                int v = d[i] & 0xFF; h[i * 2] = HEX_CHARS[v >>> 4]; h[i * 2 + 1] = HEX_CHARS[v & 0x0F]; }
            return new String(h); 
        } catch (Exception e) { 
            throw new IllegalStateException(e); } }

    /**
     * True only for a JSON string; numbers, booleans, JSON null, arrays, objects and a Java null
     * all fail.
     */
    public static boolean isStringPrimitive(JsonElement a) {
        return null != a
                && a instanceof JsonPrimitive
                && a.getAsJsonPrimitive().isString();
    }

    /**
     * Both a missing key and an extra key fail as invalid_fields.
     */
    public static void requireExactFields(JsonObject o, String[] fields) {
        Set keys = o.keySet();
        Set expected = new HashSet(Arrays.asList(fields));
        if (!keys.equals(expected)) 
            throw new TransportProfileException("invalid_fields");
    }

    public static String readProfileName(JsonObject o) {
        if (!o.has("profile"))
            throw new TransportProfileException("missing_profile");
        if (!isStringPrimitive(o.get("profile")))
            throw new TransportProfileException("invalid_profile");
        String v = o.get("profile").getAsString();
        if (v.isEmpty() || v.length() > 32)
            throw new TransportProfileException("invalid_profile");
        return v;
    }

    /**
     * Returns the strings normalized by formatRange, in input order, and keeps any duplicates.
     */
    public static ArrayList parseRangeList(JsonElement e, int lo, int hi) {
        if (null == e
                || !(e instanceof JsonArray)
                || e.getAsJsonArray().size() < 1
                || e.getAsJsonArray().size() > 8)
            throw new TransportProfileException("invalid_ranges");
        ArrayList out = new ArrayList();
        for (JsonElement ia : e.getAsJsonArray()) {
            if (!isStringPrimitive(ia))
                throw new TransportProfileException("invalid_ranges"); 
            out.add(formatRange(parseRange(lo, hi, ia.getAsString())));
        }
        return out;
    }

    /**
     * Input is parsed twice. A strict reader first produces canonical text; that text is accepted
     * only if it is not the __invalid__ marker, nothing trails the value, and its re-parsed root
     * is an object.
     */
    public static JsonObject parseJsonObject(String raw) {
        if (null == raw || raw.length() > MAX_PARAM_CHARS) {
            throw new TransportProfileException(REASON_INVALID_PARAMS);
        }
        try {
            JsonReader reader = new JsonReader(new StringReader(raw));
            reader.setStrictness(Strictness.STRICT);
            String canonical = new CanonicalJsonWriter().canonicalize(reader);
            if ("__invalid__".equals(canonical)
                    || reader.peek() != JsonToken.END_DOCUMENT) {
                throw new TransportProfileException(REASON_INVALID_PARAMS);
            }

            JsonElement root = JsonParser.parseString(canonical);
            if (!(root instanceof JsonObject)) {
                throw new TransportProfileException(REASON_INVALID_PARAMS);
            }
            return root.getAsJsonObject();
        } catch (IOException invalid) {
            throw new TransportProfileException(REASON_INVALID_PARAMS);
        }
    }

    /**
     * Equal bounds collapse: [5,5] gives "5", while [5,10] gives "5-10", a form parseRange accepts
     * again.
     */
    public static String formatRange(int[] r) {
        return r[0] == r[1] ? Integer.toString(r[0]) : r[0] + "-" + r[1];
    }

    /**
     * Trims and lowercases the mode, maps the two known hyphenated modes to underscore form, and
     * returns unknown for null or anything else.
     */
    public static String normalizeXhttpMode(String rawMode) {
        String mode = rawMode == null
                ? ""
                : rawMode.trim().toLowerCase(Locale.US);
        if ("stream-one".equals(mode)) {
            return "stream_one";
        }
        if ("packet-up".equals(mode)) {
            return "packet_up";
        }
        return "unknown";
    }

    /**
     * For example, (tls, stream-one, false) gives no_padding|xhttp_tls_stream_one|none.
     */
    public static String buildXhttpShape(String transportSecurity, String rawMode, boolean hasPadding) {
        String tls = "reality".equals(
                transportSecurity.trim().toLowerCase(Locale.US))
                ? "reality"
                : "tls";
        return (hasPadding ? "request_shape_v1" : "no_padding")
                + ("|xhttp_" + tls + "_" + normalizeXhttpMode(rawMode) + "|none");
    }

    /**
     * Returns the validated padding text unchanged, or null when there is nothing to read; every
     * rejection throws.
     */
    public static String readXPaddingRange(HaloServer server, String transportSecurity) {
        if (null == server || null == server.xhttpParams) {
            return null;
        }
        if (!"tls".equals(transportSecurity)
                && !"reality".equals(transportSecurity)) {
            throw new IllegalArgumentException("XHTTP request shape requires TLS or REALITY");
        }

        JsonObject object = parseJsonObject(server.xhttpParams);
        requireExactFields(object, new String[] {"profile", "xPaddingBytes"});
        if (!"request_shape_v1".equals(readProfileName(object))
                || !isStringPrimitive(object.get("xPaddingBytes"))) {
            throw new IllegalArgumentException("Unsupported XHTTP request shape");
        }

        String raw = object.get("xPaddingBytes").getAsString();
        // Needs two numbers of 2 to 4 digits joined by a hyphen, so a single value like "100"
        // fails.
        if (!raw.matches("[1-9][0-9]{1,3}-[1-9][0-9]{1,3}")) {
            throw new IllegalArgumentException("Invalid XHTTP padding range");
        }
        // Only the bounds check matters here: "100-300" passes, while "50-300" matches the pattern
        // but fails as range_budget.
        parseRange(64, 1024, raw);
        return raw;
    }
}
