package app.core

import com.fenrivel.haloswan.ui.MainActivity
import com.fenrivel.haloswan.vpn.VpnFlowState
import java.util.function.Consumer

/**
 * Single consumer whose behaviour on [target] is picked by [mode].
 */
class DispatchConsumer(@JvmField val target: Any?, @JvmField val mode: Int) : Consumer<Any?> {
    /**
     * Mode picks the types of target and p1, and a mismatch throws ClassCastException. Every mode
     * above 11 treats target as MainActivity (modes 0 to 11 stand in
     * leftout/app/core/DispatchConsumer.kt).
     */
    override fun accept(p1: Any?) {
        when (mode) {
            else -> {
                val activity = target as MainActivity
                val p = p1 as VpnFlowState?
                if (activity.flowHolder.get() != null && p != null)
                    activity.flowHolder.get().onFlowState(p)
            }
        }
    }
}
