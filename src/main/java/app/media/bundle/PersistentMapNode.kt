/*
 * Stores one typed value per link in an immutable chain, newest first. Put builds a new head
 * without changing existing links, and get walks down until a link's type matches.
 */
package app.media.bundle

import config.ConfigValue
import kotlin.reflect.KClass

/** Persistent map link for type-indexed config values. */
class PersistentMapNode<T : Any>(
    val type: KClass<T>,
    val value: T,
    val next: ConfigValue,
) : ConfigValue() {
    override fun <R : Any> put(type: KClass<R>, value: R?): ConfigValue {
        var rest = next
        // When the type matches, rest stays next, so this link is dropped and replaced.
        if (type != this.type) {
            // Drop any older entry for the key further down, keeping this link.
            val updatedNext = next.put(type, null)
            // If nothing below changed, this link is reused; otherwise it is copied onto the new
            // tail, so older chains stay intact.
            rest = if (updatedNext === next) this else PersistentMapNode(this.type, this.value, updatedNext)
        }
        return if (value != null) {
            PersistentMapNode(type, value, rest)
        } else {
            rest
        }
    }

    override fun <R : Any> get(type: KClass<R>): R? =
        if (type == this.type) {
            type.java.cast(value)
        } else {
            next.get(type)
        }

    override fun toString(): String =
        generateSequence<PersistentMapNode<*>>({ this }) { it.next as? PersistentMapNode<*> }
            .toList()
            .reversed()
            .joinToString(prefix = "{", postfix = "}") { "${it.type.simpleName}: ${it.value}" }
}
