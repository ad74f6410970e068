/*
 * canonicalize hands a fresh StringBuilder to the recursive write, which appends each token as it
 * reads it and returns false at the first repeated name or unexpected token; the partly built text
 * is then dropped in favour of INVALID. quote escapes member names and string values by the same
 * rules, so equal input always yields equal text.
 */
package profile;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.util.HashSet;

/**
 * Reads one JSON value and writes it back compactly, member order kept. An object that repeats a
 * name gives "__invalid__", so a later duplicate cannot silently replace an earlier value.
 */
public final class CanonicalJsonWriter {
    public static final String INVALID = "__invalid__";

    /**
     * Consumes exactly one value from reader; when INVALID is returned, the reader is left
     * part-way inside the rejected value.
     */
    public String canonicalize(JsonReader reader) throws IOException {
        StringBuilder out = new StringBuilder();
        return write(reader, out) ? out.toString() : INVALID;
    }

    private boolean write(JsonReader reader, StringBuilder out) throws IOException {
        JsonToken token = reader.peek();
        switch (token) {
            case BEGIN_OBJECT: {
                reader.beginObject();
                // Names are tracked per object, so the same name in a sibling or nested object is
                // allowed; for {"a":1,"a":2} the walk fails at the second "a" before its value is
                // read.
                HashSet names = new HashSet();
                out.append('{');
                boolean first = true;
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (!names.add(name)) {
                        return false;
                    }
                    if (!first) {
                        out.append(',');
                    }
                    first = false;
                    quote(name, out);
                    out.append(':');
                    // A nested failure ends the whole walk at once, without reading the rest of
                    // this object or appending its closing brace.
                    if (!write(reader, out)) {
                        return false;
                    }
                }
                reader.endObject();
                out.append('}');
                return true;
            }
            case BEGIN_ARRAY: {
                reader.beginArray();
                out.append('[');
                boolean first = true;
                while (reader.hasNext()) {
                    if (!first) {
                        out.append(',');
                    }
                    first = false;
                    if (!write(reader, out)) {
                        return false;
                    }
                }
                reader.endArray();
                out.append(']');
                return true;
            }
            case STRING:
                quote(reader.nextString(), out);
                return true;
            case NUMBER:
                // The number's text is kept as written.
                out.append(reader.nextString());
                return true;
            case BOOLEAN:
                // StringBuilder appends the boolean as the literal true or false, which matches
                // JSON.
                out.append(reader.nextBoolean());
                return true;
            case NULL:
                reader.nextNull();
                out.append("null");
                return true;
            // Any other token, such as END_DOCUMENT, makes the value invalid instead of throwing.
            default:
                return false;
        }
    }

    private static void quote(String value, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }
}
