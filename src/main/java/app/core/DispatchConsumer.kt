package app.core

import callback.ReceiptRecord
import com.fenrivel.haloswan.ui.MainActivity
import com.fenrivel.haloswan.vpn.VpnFlowState
import com.belvetec.ang.handler.VpnCoreStopTask
import java.io.PrintStream
import java.io.PrintWriter
import java.lang.reflect.Method
import java.util.EnumSet
import java.util.concurrent.ExecutorService
import java.util.function.Consumer
import java.util.function.Function
import org.apache.commons.lang3.ArchUtils
import org.apache.commons.lang3.CharSet
import org.apache.commons.lang3.EnumUtils
import org.apache.commons.lang3.Functions
import org.apache.commons.lang3.arch.Processor
import org.apache.commons.lang3.concurrent.BackgroundInitializer
import org.apache.commons.lang3.concurrent.MultiBackgroundInitializer
import org.apache.commons.lang3.function.Failable
import org.apache.commons.lang3.function.FailableConsumer
import org.apache.commons.lang3.text.StrBuilder

/**
 * Single consumer whose behaviour on [target] is picked by [mode].
 */
class DispatchConsumer(@JvmField val target: Any?, @JvmField val mode: Int) : Consumer<Any?> {
    /**
     * Mode picks the types of target and p1, and a mismatch throws ClassCastException. Every mode
     * above 11 treats target as MainActivity.
     */
    override fun accept(p1: Any?) {
        when (mode) {
            0 -> {
                val c = target as ReceiptRecord
                val p = p1 as VpnCoreStopTask.Result
                // The ReceiptRecord's return value is discarded.
                c(p)
            }
            1 -> ArchUtils.a(target as Processor, p1 as String)
            2 -> (target as CharSet).add(p1 as String)
            3 -> EnumUtils.a(target as EnumSet<*>, p1 as Enum<*>)
            4 -> Functions.g(target as Functions.FailableConsumer<*, *>, p1)
            5 -> MultiBackgroundInitializer.b(target as ExecutorService, p1 as BackgroundInitializer<*>)
            6 -> (target as PrintStream).println(p1 as String)
            7 -> (target as PrintWriter).println(p1 as String)
            // apply's result is dropped; only its side effects count.
            8 -> (target as Function<Any?, Any?>).apply(p1)
            9 -> Failable.p(target as FailableConsumer<*, *>, p1)
            10 -> (target as MutableList<Method>).add(p1 as Method)
            11 -> (target as StrBuilder).append(p1)
            else -> {
                val activity = target as MainActivity
                val p = p1 as VpnFlowState?
                if (activity.flowHolder.get() != null && p != null)
                    activity.flowHolder.get().onFlowState(p)
            }
        }
    }
}
