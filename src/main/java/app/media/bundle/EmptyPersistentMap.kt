/*
 * Terminates type-keyed chains: get finds nothing here, and a non-null put starts a new link in
 * front.
 */
package app.media.bundle

import config.ConfigValue
import kotlin.reflect.KClass

/** Empty persistent map terminator. */
object EmptyPersistentMap : ConfigValue() {
    override fun <T : Any> put(type: KClass<T>, value: T?): ConfigValue =
        if (value != null) PersistentMapNode(type, value, this) else this

    override fun <T : Any> get(type: KClass<T>): T? = null

    override fun toString(): String = "{}"
}
