package app.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Keeps a params field as its JSON text: an object, array or number is stored as written and a
 * JSON string as its value (Gson handles null). Writing puts an object or array back unquoted,
 * anything else as a plain string.
 */
public final class OfferIdentity extends TypeAdapter<String> {
    @Override
    public String read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.STRING) {
            return in.nextString();
        }
        return JsonParser.parseReader(in).toString();
    }

    @Override
    public void write(JsonWriter out, String value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        JsonElement element;
        try {
            element = JsonParser.parseString(value);
        } catch (JsonSyntaxException e) {
            element = null;
        }
        if (element != null && !element.isJsonPrimitive()) {
            out.jsonValue(element.toString());
        } else {
            out.value(value);
        }
    }
}
