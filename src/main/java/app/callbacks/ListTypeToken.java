/*
 * Describes the parameterized type List<elementType> at runtime for reflection-based readers such
 * as Gson. elementType must be set before the instance is handed over, as JsonUtils does, and the
 * type has no owner.
 */
package app.callbacks;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

public final class ListTypeToken implements ParameterizedType {
    public Class elementType;

    @Override // java.lang.reflect.ParameterizedType
    public final Type[] getActualTypeArguments() {
        return new Type[]{this.elementType};
    }

    @Override // java.lang.reflect.ParameterizedType
    public final Type getOwnerType() {
        return null;
    }

    @Override // java.lang.reflect.ParameterizedType
    public final Type getRawType() {
        return List.class;
    }
}
