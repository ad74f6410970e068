/*
 * Checks a descriptor against a fixed set of inline descriptors from four serializers.
 */
package serialization

import kotlinx.serialization.internal.a3_2
import kotlinx.serialization.internal.d3_2
import kotlinx.serialization.internal.g3_2
import kotlinx.serialization.internal.x2_2
import app.model.g

object InlineDescriptors {
    val inlineDescriptors = setOf(
        a3_2.descriptor, d3_2.descriptor, x2_2.descriptor,
        g3_2.descriptor
    )

    /**
     * Both the isInline flag and set membership must hold.
     */
    fun isInlineDescriptor(descriptor: g): Boolean = descriptor.isInline && descriptor in inlineDescriptors
}
