/*
 * Value holding a connection's ids, its nullable server, and whether the core runs.
 */
package app.core

import com.fenrivel.haloswan.ui.model.HaloServer

data class ActiveCoreOwnerSnapshot(
    val connectionId: Long,
    val probeGeneration: Long,
    val server: HaloServer?,
    val coreRunning: Boolean
)
