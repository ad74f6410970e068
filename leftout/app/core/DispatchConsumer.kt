// Lines moved out of src/main/java/app/core/DispatchConsumer.kt: modes 0 to 11 (a stop result callback and
// commons-lang3 internals: ArchUtils, CharSet, EnumUtils, Functions, background initializers, print
// targets, Failable, method lists, StrBuilder), which no app code constructs, with their imports. Not
// compiled.

import callback.ReceiptRecord
import com.belvetec.ang.handler.VpnCoreStopTask
import java.io.PrintStream
import java.io.PrintWriter
import java.lang.reflect.Method
import java.util.EnumSet
import java.util.concurrent.ExecutorService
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
