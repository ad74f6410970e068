/*
 * Wraps a reflective Type in Gson's canonical form so that it can serve as a map key, keeping its
 * raw class and a cached hash. equals compares the canonical types, so two equal generic types
 * built separately match.
 */
package app.reflect2;

import java.lang.reflect.Type;
import java.util.Objects;

import com.google.gson.internal.$Gson$Types;

public final class TypeRef {
    public TypeRef(Type type) {
        // A null type throws NullPointerException here.
        Objects.requireNonNull(type);
        this.type = $Gson$Types.canonicalize(type);
        this.rawType = $Gson$Types.getRawType(this.type);
        // The hash is computed once from the canonical type so that it agrees with equals.
        this.hash = this.type.hashCode();
    }

    @Override
    public final boolean equals(Object object) {
        if (object instanceof TypeRef) {
            return $Gson$Types.equals(this.type, ((TypeRef) object).type);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }

    @Override
    public final String toString() {
        return $Gson$Types.typeToString(this.type);
    }
    public final Type type;
    public final Class rawType;
    public final int hash;
}
