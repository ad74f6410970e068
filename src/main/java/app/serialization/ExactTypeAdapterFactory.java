package app.serialization;

import app.reflect2.TypeRef;

import com.nimbusds.jose.shaded.gson.Gson;
import com.nimbusds.jose.shaded.gson.TypeAdapter;
import com.nimbusds.jose.shaded.gson.TypeAdapterFactory;

/**
 * Hands out the given adapter only for a type whose raw class is exactly {@code type} or
 * {@code boxedType}; any other type gets {@code null}.
 */
public final class ExactTypeAdapterFactory implements TypeAdapterFactory {

  public final Class type;

  public final Class boxedType;

  public final TypeAdapter adapter;

  public ExactTypeAdapterFactory(Class type, Class boxedType, TypeAdapter adapter) {
    this.type = type;
    this.boxedType = boxedType;
    this.adapter = adapter;
  }

  @Override
  @SuppressWarnings({"rawtypes"})
  public TypeAdapter create(Gson gson, TypeRef typeToken) {
    // Compared by identity, so a subclass of type or boxedType gets null, while a parameterized
    // type whose raw class matches still gets the same adapter.
    return typeToken.rawType == type || typeToken.rawType == boxedType ? adapter : null;
  }

  @Override
  public String toString() {
    // Prints boxedType first, then type, joined by "+".
    return "Factory[type=" + boxedType.getName() + "+" + type.getName() + ",adapter=" + adapter + "]";
  }
}
