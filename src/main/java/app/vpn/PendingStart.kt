package app.vpn

import com.fenrivel.haloswan.ui.model.HaloServer

/**
 * Captures a requested start. startId goes to stopForStartId and connectionId to failure reports.
 */
data class PendingStart(
    val server: HaloServer?,
    val connectionId: Long,
    val probeGeneration: Long,
    val keepAliveSwitch: Boolean,
    val startId: Int
)
