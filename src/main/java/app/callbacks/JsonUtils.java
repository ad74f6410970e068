/*
 * Converts between JSON text and Java objects with one shared Gson instance. fromJsonList passes a
 * ListTypeToken, so Gson builds a List of the given element class.
 */
package app.callbacks;

import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public abstract class JsonUtils {
    public static final Gson gson = new Gson();

    public static List fromJsonList(Class elementClass, String json) {
        ListTypeToken listTypeToken = new ListTypeToken();
        listTypeToken.elementType = elementClass;
        Gson instance = gson;
        instance.getClass();
        return (List) instance.fromJson(json, TypeToken.get(listTypeToken));
    }

    public static String toJson(Object obj) {
        Gson instance = gson;
        if (obj == null) {
            // A null object is written as JsonNull, so the output is the JSON literal null.
            return instance.toJson(JsonNull.INSTANCE);
        }
        return instance.toJson(obj);
    }
}
