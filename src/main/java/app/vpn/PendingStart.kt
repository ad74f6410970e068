/*
 * Holds one pending start's values; ResultHandler reads its connectionId, server and startId after
 * a core stop ends.
 */
package app.vpn

import com.fenrivel.haloswan.ui.model.HaloServer

data class PendingStart(
    @JvmField val server: HaloServer?,
    @JvmField val connectionId: Long,
    @JvmField val probeGeneration: Long,
    @JvmField val keepAliveSwitch: Boolean,
    @JvmField val startId: Int
)
