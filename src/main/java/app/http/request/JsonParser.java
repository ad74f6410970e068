/*
 * Sorts a response body into empty, JSON or not JSON by trying to parse it with one shared Gson
 * instance in strict mode.
 */
package app.http.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.Strictness;
import com.google.gson.reflect.TypeToken;
import com.fenrivel.haloswan.http.model.HttpResponseBodyKind;

public abstract class JsonParser {
    public static final Gson GSON;

    static {
        GsonBuilder builder = new GsonBuilder();
        builder.setStrictness(Strictness.STRICT);
        GSON = builder.create();
    }

    /**
     * Null or whitespace-only text returns EMPTY without any parsing. Otherwise the body is parsed
     * as a JsonElement: {"a":1} gives JSON, while "<html>" or a single-quoted string, which strict
     * mode rejects, gives NON_JSON.
     */
    public static HttpResponseBodyKind parseResponseKind(String responseBody) {
        if (responseBody != null && !responseBody.trim().isEmpty()) {
            try {
                GSON.fromJson(responseBody, TypeToken.get(JsonElement.class));
                return HttpResponseBodyKind.JSON;
            } catch (JsonSyntaxException | IllegalStateException e) {
                return HttpResponseBodyKind.NON_JSON;
            }
        }
        return HttpResponseBodyKind.EMPTY;
    }

}
