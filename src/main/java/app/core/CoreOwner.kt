package app.core

import com.fenrivel.haloswan.ui.model.HaloServer

/**
 * Same as ActiveCoreOwnerSnapshot but without coreRunning; server may be null.
 */
data class CoreOwner(
    val connectionId: Long,
    val probeGeneration: Long,
    val server: HaloServer?
)
