/*
 * Runs release and acquire under one shared lock so size and the slots change together;
 * putUnchecked stays unlocked.
 */
package app.pool

class SynchronizedObjectPool : ObjectPool {
    @JvmField
    val lock: Any = Any()

    constructor(maxSize: Int) : super(maxSize)

    override fun release(instance: Any): Boolean {
        synchronized(lock) { return super.release(instance) }
    }

    override fun acquire(): Any? {
        synchronized(lock) { return super.acquire() }
    }
}
