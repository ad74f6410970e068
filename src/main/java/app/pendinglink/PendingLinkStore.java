/*
 * Converts lists of PendingLink records to and from JSON text with Gson. parse accepts three
 * layouts: a versioned object {"schemaVersion": 2, "links": [...]}, a legacy bare array with long
 * key names plus a few extra keys, and a legacy bare array whose objects use the letters a to m.
 * serialize always writes the versioned long-key layout. Reading builds the tree through
 * readElement under strict syntax, then readString, readLong and readBoolean check each field's
 * type. Any unexpected shape, type, key or value makes parse fail with the single
 * IllegalArgumentException from unsupported.
 */
package app.pendinglink;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

public abstract class PendingLinkStore {
    /**
     * Order matters: index i gives the long key and, in compact form, the letter (char)(i + 97),
     * so index 0 is "a" and index 12, userInitiated, is "m"; serialize also relies on the first
     * ten being the string fields.
     */
    public static final String[] storageKeys = {
            "purchaseToken", "subscriptionId", "externalId", "packageName", "offerTag",
            "promotionId", "episodeId", "recommendationToken", "googleBasePlanId", "googleOfferId",
            "createdAt", "needsLogin", "userInitiated"
    };
    // Additional keys allowed only in the legacy (unversioned, long-key) format.
    public static final HashSet extraKeys = new HashSet<>(Arrays.asList(
            "firebaseAppInstanceId", "acquisitionContextId", "localInstallKey",
            "linkedWaitingAttribution", "acquisitionContextRejected"));

    /**
     * A missing key reads as false; anything present that is not a JSON boolean, including null or
     * the string "true", is rejected.
     */
    public static boolean readBoolean(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null) {
            return false;
        }
        if (!(element instanceof JsonPrimitive) || !element.getAsJsonPrimitive().isBoolean()) {
            throw unsupported();
        }
        return element.getAsBoolean();
    }

    public static ArrayList parse(String str) {
        try {
            JsonElement root;
            try (JsonReader reader = new JsonReader(new StringReader(str))) {
                // STRICT rejects lenient syntax such as comments, single quotes or unquoted names.
                reader.setStrictness(Strictness.STRICT);
                root = readElement(reader, 0);
                // Trailing content after the first value, such as a second array, is rejected
                // rather than ignored.
                if (reader.peek() != JsonToken.END_DOCUMENT) {
                    throw unsupported();
                }
            }
            boolean versioned = root instanceof JsonObject;
            JsonArray links;
            if (versioned) {
                JsonObject rootObject = root.getAsJsonObject();
                // The root object must hold exactly schemaVersion and links, and schemaVersion
                // must be numerically 2: 2.0 passes, but 3, the string "2" or a missing value
                // (read as -1) fails.
                if (rootObject.size() != 2 || readLong(rootObject, "schemaVersion", -1L) != 2L || !rootObject.has("links")) {
                    throw unsupported();
                }
                if (!(rootObject.get("links") instanceof JsonArray)) {
                    throw unsupported();
                }
                links = (JsonArray) rootObject.get("links");
            } else {
                if (!(root instanceof JsonArray)) {
                    throw unsupported();
                }
                links = root.getAsJsonArray();
            }
            ArrayList result = new ArrayList();
            HashSet seenTokens = new HashSet();
            Iterator it = links.iterator();
            while (it.hasNext()) {
                JsonElement next = (JsonElement) it.next();
                if (!(next instanceof JsonObject)) {
                    throw unsupported();
                }
                JsonObject linkObject = next.getAsJsonObject();
                // Compactness is decided per object by key "a", so one legacy array may mix both
                // layouts; an object using letters but lacking "a" fails the key check because
                // single letters are not allowed long keys.
                boolean compactKeys = linkObject.has("a");
                if (versioned && compactKeys) {
                    throw unsupported();
                }
                HashSet allowedKeys = new HashSet();
                int i = 0;
                while (true) {
                    String[] keys = storageKeys;
                    if (i >= keys.length) {
                        break;
                    }
                    // The allowed set for this object is the letters a to m in compact form, or
                    // the long names otherwise.
                    allowedKeys.add(compactKeys ? String.valueOf((char) (i + 97)) : keys[i]);
                    i++;
                }
                // Extra keys are tolerated only in legacy long-key objects; a versioned object
                // containing localInstallKey, for example, is rejected.
                if (!versioned && !compactKeys) {
                    allowedKeys.addAll(extraKeys);
                }
                Iterator keyIterator = linkObject.keySet().iterator();
                while (keyIterator.hasNext()) {
                    if (!allowedKeys.contains((String) keyIterator.next())) {
                        throw unsupported();
                    }
                }
                // Compact objects must carry k, l and m (createdAt and the two boolean slots),
                // whereas in long form these may be missing and default to 0 and false.
                if (compactKeys && (!linkObject.has("k") || !linkObject.has("l") || !linkObject.has("m"))) {
                    throw unsupported();
                }
                PendingLink link = new PendingLink();
                link.purchaseToken = readString(linkObject, keyAt(0, compactKeys));
                link.productId = readString(linkObject, keyAt(1, compactKeys));
                link.externalId = readString(linkObject, keyAt(2, compactKeys));
                link.packageName = readString(linkObject, keyAt(3, compactKeys));
                link.offerTag = readString(linkObject, keyAt(4, compactKeys));
                link.promotionId = readString(linkObject, keyAt(5, compactKeys));
                link.episodeId = readString(linkObject, keyAt(6, compactKeys));
                link.recommendationToken = readString(linkObject, keyAt(7, compactKeys));
                link.googleBasePlanId = readString(linkObject, keyAt(8, compactKeys));
                link.googleOfferId = readString(linkObject, keyAt(9, compactKeys));
                // A missing createdAt becomes 0, while a fractional or out-of-range number makes
                // readLong throw.
                link.createdAt = readLong(linkObject, keyAt(10, compactKeys), 0L);
                link.localOnly = readBoolean(linkObject, keyAt(11, compactKeys));
                link.restore = readBoolean(linkObject, keyAt(12, compactKeys));
                String token = link.purchaseToken;
                // Each link needs a non-blank token, a non-negative createdAt and a token not seen
                // earlier in this array; a repeated token fails the whole parse, not just the
                // later entry.
                if (token == null || token.trim().isEmpty() || link.createdAt < 0 || !seenTokens.add(link.purchaseToken)) {
                    throw unsupported();
                }
                // Legacy entries still waiting for attribution are skipped.
                if (versioned || compactKeys || !readBoolean(linkObject, "linkedWaitingAttribution")) {
                    result.add(link);
                }
            }
            return result;
        } catch (Exception unused) {
            throw unsupported();
        }
    }

    /**
     * Writes every link with all thirteen long keys under schemaVersion 2, so the output has the
     * shape of parse's versioned branch; the legacy extra keys are never written.
     */
    public static String serialize(ArrayList list) {
        JsonArray array = new JsonArray();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            PendingLink link = (PendingLink) it.next();
            // A null link, a blank token or a negative createdAt fails the whole call before
            // anything is returned.
            if (link == null || link.purchaseToken == null || link.purchaseToken.trim().isEmpty() || link.createdAt < 0) {
                throw unsupported();
            }
            JsonObject object = new JsonObject();
            String[] values = {link.purchaseToken, link.productId, link.externalId, link.packageName, link.offerTag,
                    link.promotionId, link.episodeId, link.recommendationToken, link.googleBasePlanId, link.googleOfferId};
            // The first ten storage keys pair with the ten string fields in values; null strings
            // are written as JSON null, which readString reads back as null.
            for (int i = 0; i < 10; i++) {
                String key = storageKeys[i];
                String value = values[i];
                object.add(key, value == null ? JsonNull.INSTANCE : new JsonPrimitive(value));
            }
            object.add("createdAt", new JsonPrimitive(Long.valueOf(link.createdAt)));
            // localOnly is stored under needsLogin and restore under userInitiated, the same
            // indices parse reads them from.
            object.add("needsLogin", new JsonPrimitive(Boolean.valueOf(link.localOnly)));
            object.add("userInitiated", new JsonPrimitive(Boolean.valueOf(link.restore)));
            array.add(object);
        }
        JsonObject root = new JsonObject();
        root.add("schemaVersion", new JsonPrimitive(2));
        root.add("links", array);
        return root.toString();
    }

    public static long readLong(JsonObject object, String key, long defaultValue) {
        JsonElement element = object.get(key);
        if (element == null) {
            return defaultValue;
        }
        if (!(element instanceof JsonPrimitive) || !element.getAsJsonPrimitive().isNumber()) {
            throw unsupported();
        }
        // longValueExact accepts 5 or 5.0 but throws for 5.5 or for a value beyond the long range,
        // instead of truncating.
        return new BigDecimal(element.getAsString()).longValueExact();
    }

    /**
     * Returns rather than throws the exception, so callers write throw unsupported() and every
     * rejection carries the same message.
     */
    public static IllegalArgumentException unsupported() {
        return new IllegalArgumentException("Unsupported PendingLink storage");
    }

    // Compact storage uses single letters 'a'..'m' in place of the full key names.
    public static String keyAt(int index, boolean compact) {
        return compact ? String.valueOf((char) (index + 97)) : storageKeys[index];
    }

    /**
     * Builds the Gson tree one token at a time. depth starts at 0 for the root and grows by one
     * for each enclosing array or object, so a scalar at depth 33 is refused as well as a
     * container.
     */
    public static JsonElement readElement(JsonReader reader, int depth) throws IOException {
        // Nesting deeper than 32 levels is rejected.
        if (depth > 32) {
            throw unsupported();
        }
        JsonToken token = reader.peek();
        if (token == JsonToken.BEGIN_ARRAY) {
            JsonArray array = new JsonArray();
            reader.beginArray();
            while (reader.hasNext()) {
                array.add(readElement(reader, depth + 1));
            }
            reader.endArray();
            return array;
        }
        if (token != JsonToken.BEGIN_OBJECT) {
            if (token == JsonToken.STRING) {
                return new JsonPrimitive(reader.nextString());
            }
            if (token == JsonToken.NUMBER) {
                // Numbers are kept as BigDecimal built from their text, so large or precise values
                // reach readLong without being rounded through double.
                return new JsonPrimitive(new BigDecimal(reader.nextString()));
            }
            if (token == JsonToken.BOOLEAN) {
                return new JsonPrimitive(Boolean.valueOf(reader.nextBoolean()));
            }
            if (token != JsonToken.NULL) {
                throw unsupported();
            }
            reader.nextNull();
            return JsonNull.INSTANCE;
        }
        JsonObject object = new JsonObject();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Duplicate keys are rejected.
            if (object.has(name)) {
                throw unsupported();
            }
            object.add(name, readElement(reader, depth + 1));
        }
        reader.endObject();
        return object;
    }

    /**
     * A missing key and JSON null both read as null; numbers and booleans are rejected rather than
     * converted to text.
     */
    public static String readString(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element != null && !(element instanceof JsonNull)) {
            if (!(element instanceof JsonPrimitive) || !element.getAsJsonPrimitive().isString()) {
                throw unsupported();
            }
            return element.getAsString();
        }
        return null;
    }
}
