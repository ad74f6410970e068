/*
 * Map that also exposes a single value through getValue().
 */
package app.collect;

import java.util.Map;

import markers.MapLike;

public interface TypedMap extends Map, MapLike {
    Object getValue();
}
