package app.callbacks;

import com.google.gson.Gson;

import java.util.List;

import reflect.TypeToken;

public abstract class JsonUtils {
    public static final Gson gson = new Gson();

    public static List fromJsonList(Class elementClass, String json) {
        ListTypeToken listTypeToken = new ListTypeToken();
        listTypeToken.elementType = elementClass;
        Gson instance = gson;
        instance.getClass();
        return (List) instance.a(json, new TypeToken(listTypeToken));
    }

    public static String toJson(Object obj) {
        Gson instance = gson;
        if (obj == null) {
            return instance.g();
        }
        return instance.d(obj);
    }
}
