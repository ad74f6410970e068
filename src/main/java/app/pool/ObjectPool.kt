/*
 * Keeps a fixed-capacity stack of reusable objects: release pushes onto the end of elements and
 * acquire pops the newest entry, so reuse is last-in, first-out. Slots 0 until size hold pooled
 * objects and every later slot is null. Nothing here locks; the synchronized subclass adds locking
 * around acquire and release.
 */
package app.pool

import model.PoolEntry

open class ObjectPool : Pool {

    @JvmField
    val elements: Array<Any?>
    @JvmField
    var size = 0

    public constructor() {
        elements = arrayOfNulls(256)
    }

    public constructor(maxSize: Int) {
        if (maxSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        elements = arrayOfNulls(maxSize)
    }

    override fun acquire(): Any? {
        if (size > 0) {
            val lastPooledIndex = size - 1
            val instance = elements[lastPooledIndex]
            // Clearing the slot stops the pool from keeping a handed-out object reachable.
            elements[lastPooledIndex] = null
            size--
            return instance
        }
        return null
    }

    override fun release(instance: Any): Boolean {
        // Identity scan over the filled slots; releasing the same object twice throws
        // IllegalStateException.
        check(!isInPool(instance)) { "Already in the pool!" }
        if (size < elements.size) {
            elements[size] = instance
            size++
            return true
        }
        // When the pool is full the object is not stored and the caller keeps it.
        return false
    }

    private fun isInPool(instance: Any): Boolean {
        for (i in 0 until size) {
            if (elements[i] === instance) {
                return true
            }
        }
        return false
    }

    // Stores the element without the duplicate check done by release().
    fun putUnchecked(element: PoolEntry) {
        if (size < elements.size) {
            elements[size++] = element
        }
    }
}
