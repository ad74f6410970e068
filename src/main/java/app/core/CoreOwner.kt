/*
 * Owner of a core: connection id, probe generation and nullable server, exposed as Java fields.
 */
package app.core

import com.fenrivel.haloswan.ui.model.HaloServer

data class CoreOwner(
    @JvmField val connectionId: Long,
    @JvmField val probeGeneration: Long,
    @JvmField val server: HaloServer?
)
