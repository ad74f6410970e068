/*
 * Maps one input to a result by a case fixed by field. Cases 0 to 2 and the fallback case cast the
 * input to the type each external static function expects and return what it returns. Case 3 adds
 * five named JSON element descriptors to a builder and returns Unit. Case 4 renders a map entry as
 * text. If the input is not the type its case expects, the cast throws ClassCastException before
 * any work is done.
 */
package app.async2

import com.inmobi.media.f3_2
import com.inmobi.media.hj_2
import com.inmobi.media.im
import com.inmobi.media.pi_2
import com.inmobi.media.qi_2
import com.inmobi.unification.sdk.model.initialization.TimeoutConfigurations
import descriptors.DescriptorBuilder
import json.JsonValue
import json.LazyDescriptor
import jsonoutput.JsonQuoting
import org.json.JSONObject

class MappingFunction(val field: Int) : (Any?) -> Any? {
    override operator fun invoke(input: Any?): Any? {
        return when (field) {
            0 -> {
                hj_2.a(input as f3_2)
            }
            1 -> {
                im.a(input as f3_2)
            }
            2 -> {
                pi_2.a(input as qi_2)
            }
            3 -> {
                // Registers one element per kind of JSON value.
                val builder = input as DescriptorBuilder
                DescriptorBuilder.addElement(builder, "JsonPrimitive", LazyDescriptor(DescriptorSupplier(2)))
                DescriptorBuilder.addElement(builder, "JsonNull", LazyDescriptor(DescriptorSupplier(3)))
                DescriptorBuilder.addElement(builder, "JsonLiteral", LazyDescriptor(DescriptorSupplier(4)))
                DescriptorBuilder.addElement(builder, "JsonObject", LazyDescriptor(DescriptorSupplier(5)))
                DescriptorBuilder.addElement(builder, "JsonArray", LazyDescriptor(DescriptorSupplier(6)))
                Unit
            }
            4 -> {
                val (key, value) = input as Map.Entry<String, JsonValue>
                // For an entry with key k and value v, the result is k quoted by JsonQuoting, then
                // ':', then v.toString().
                buildString {
                    JsonQuoting.appendQuoted(this, key)
                    append(':')
                    append(value)
                }
            }
            else -> {
                // Any field other than 0 to 4 lands here, so an unexpected value is treated as
                // JSONObject input.
                TimeoutConfigurations.a(input as JSONObject)
            }
        }
    }
}
