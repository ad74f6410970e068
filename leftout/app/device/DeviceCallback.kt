// Lines moved out of src/main/java/app/device/DeviceCallback.kt: the OkHttp connection pool role
// (a copy of RealConnectionPool's constructor and leak pruning) that no app code constructs, with
// the imports it used. Not compiled.

import `in`.h_2
import app.net.g
import kn.c_2
import app.device.l_2
import app.device.o_2
import rn.e_2

class DeviceCallback {
    constructor(
        taskRunner: c_2,
        mode: Int,
        keepAliveDuration: Long,
        timeUnit: TimeUnit,
    ) {
        this.mode = mode
        val keepAliveDuration2 = keepAliveDuration
        // Example: 5 minutes becomes 300,000,000,000 ns.
        keepAliveNanos = timeUnit.toNanos(keepAliveDuration)
        called = taskRunner.d()
        holder = g("${h_2.b} ConnectionPool connection closer", 2, this)
        queue = ConcurrentLinkedQueue<Any>()
        // Zero and negative durations are rejected, but only after the fields above are assigned.
        if (keepAliveDuration2 <= 0L) {
            throw IllegalArgumentException("keepAliveDuration <= 0: $keepAliveDuration2")
        }
    }

    // Drops call references whose owner was garbage-collected and reports them as leaks.
    fun pruneLeakedConnections(
        connectionPool: o_2,
        now: Long,
    ): Int {
        val utc = h_2.a
        val connections = connectionPool.p
        var index = 0
        while (true) {
            if (index >= connections.size) {
                break
            }
            val reference = connections[index] as Reference<*>
            // A cleared reference means its owner was collected without releasing it.
            if (reference.get() == null) {
                val callReference = reference as l_2
                val message = "A connection to ${connectionPool.c.a.i} was leaked. Did you forget to close a response body?"
                e_2.a.k(callReference.a, message)
                // The index is not advanced after a removal, because the next element shifts into
                // this slot.
                connections.removeAt(index)
                // Once the last reference is gone, the pool time is set to one keep-alive interval
                // before now and zero is returned.
                if (connections.isEmpty()) {
                    connectionPool.q = now - keepAliveNanos
                    return 0
                }
            } else {
                index++
            }
        }
        // This is the number of references whose owners are still reachable.
        return connections.size
    }

}
