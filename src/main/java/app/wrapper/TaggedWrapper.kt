package app.wrapper

import app.billing.TokenSlot

import java.util.concurrent.atomic.AtomicLong

/**
 * Each tag selects which interface methods are meaningful and what type target must be. A method
 * called under the wrong tag fails with ClassCastException.
 */
@Suppress("UNCHECKED_CAST")
class TaggedWrapper(
    @JvmField var target: Any?,
    @JvmField val tag: Int
) {

    /**
     * Tags not listed in createTarget get an empty ArrayList, and tag 22 gets a null target.
     */
    constructor(tag: Int) : this(createTarget(tag), tag)

    /**
     * Tag 17 is a generation counter (AuthManager.generationHolder) that starts at 1. A generation
     * is valid while it is at or after the counter, that is, until the counter moves past it.
     */
    @JvmField
    val counter: Any? = target

    fun isValid(generation: Long) =
        generation >= (target as AtomicLong).get()

    companion object {
        private fun createTarget(tag: Int): Any? = when (tag) {
            17 -> AtomicLong(1L)
            19 -> TokenSlot()
            22 -> null
            else -> ArrayList<Any>()
        }
    }
}
