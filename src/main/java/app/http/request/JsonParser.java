package app.http.request;

import com.google.gson.JsonSyntaxException;
import com.google.gson.Strictness;
import com.google.gson.d_2;
import com.google.gson.e_2;
import com.google.gson.g;
import com.fenrivel.haloswan.http.model.HttpResponseBodyKind;

import typeinfo.TypeToken;

/**
 * The parser is strict, so lenient JSON such as unquoted names or single quotes counts as
 * NON_JSON.
 */
public abstract class JsonParser {
    public static final d_2 GSON;

    static {
        e_2 builder = new e_2();
        builder.k = Strictness.STRICT;
        GSON = new d_2(builder);
    }

    /**
     * A null or whitespace-only body gives EMPTY and a parse failure gives NON_JSON. The trim is
     * only used for the emptiness check.
     */
    public static HttpResponseBodyKind parseResponseKind(String responseBody) {
        if (responseBody != null && !responseBody.trim().isEmpty()) {
            try {
                GSON.a(responseBody, new TypeToken(g.class));
                return HttpResponseBodyKind.JSON;
            } catch (JsonSyntaxException | IllegalStateException e) {
                return HttpResponseBodyKind.NON_JSON;
            }
        }
        return HttpResponseBodyKind.EMPTY;
    }

}
