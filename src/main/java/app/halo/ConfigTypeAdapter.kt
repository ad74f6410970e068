package app.halo

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/** Writes a Double that holds a whole number without a fraction, so a port stays 10808 and not 10808.0. */
class ConfigTypeAdapter : JsonSerializer<Double> {
    override fun serialize(src: Double?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        if (src == null) return null
        return if (!src.isInfinite() && src == Math.rint(src)) JsonPrimitive(src.toLong()) else JsonPrimitive(src)
    }
}
