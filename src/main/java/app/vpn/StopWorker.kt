/*
 * As a Runnable, stops the native TUN layer, waits for its result, closes the TUN descriptor and
 * then releases one use of the VPN. A result other than STOPPED, a timeout, any thrown error or a
 * failed close clears the BooleanRef shared with the caller and marks native reuse poisoned. The
 * finally block then records nativeTeardownUnhealthy under V2RayVpnService.lock, which
 * ResultHandler reads when deciding how to stop.
 */
package app.vpn

import android.os.ParcelFileDescriptor
import com.belvetec.ang.service.TProxyService
import com.belvetec.ang.service.TunNativeLifecycle
import com.belvetec.ang.service.V2RayVpnService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.jvm.internal.Ref

/**
 * Kind 0 tears down the native TUN layer. In kind 0 a true skipCleanup leaves the shared VPN use
 * count untouched. (Kinds 1 to 4, SDK lambdas, stand in leftout/app/vpn/StopWorker.kt.)
 */
class StopWorker(
    val kind: Int,
    val target: Any?,
    val flagRef: Any?,
    val descriptor: Any?,
    val skipCleanup: Boolean
) : Runnable {

    constructor(
        tProxyService: TProxyService?,
        disabled: String?,
        isCheckedRef: Ref.BooleanRef,
        pfd: ParcelFileDescriptor?,
        stopNative2: Boolean
    ) : this(0, tProxyService, isCheckedRef, pfd, stopNative2)

    override fun run() {
        when (kind) {
            0 -> {
                val manager = target as TProxyService?
                val isCheckedRef = flagRef as Ref.BooleanRef
                val pfd = descriptor as ParcelFileDescriptor?
                val stopNative = skipCleanup
                var stopFuture: Future<*>? = null
                try {
                    if (manager != null) {
                        // With no manager or no future, the wait is skipped and the flag keeps the
                        // value the caller gave it.
                        stopFuture = manager.stopNativeAsync()
                    }
                    if (stopFuture != null) {
                        // Wait 3s first, then give the stop task a final 7s.
                        val stopResult = try {
                            stopFuture.get(3000, TimeUnit.MILLISECONDS) as TunNativeLifecycle.StopResult?
                        } catch (e: TimeoutException) {
                            // The second get waits on the same future, so the total wait is up to
                            // 10 s; a second TimeoutException falls through to the outer catch.
                            stopFuture.get(7000, TimeUnit.MILLISECONDS) as TunNativeLifecycle.StopResult?
                        }

                        // A null result from the cast also counts as not stopped.
                        if (stopResult !=
                            TunNativeLifecycle.StopResult.STOPPED
                        ) {
                            isCheckedRef.element = false
                            TProxyService.markNativeReusePoisoned()
                        }
                    }
                } catch (e: Throwable) {
                    when (e) {
                        is TimeoutException -> {
                            isCheckedRef.element = false
                            TProxyService.markNativeReusePoisoned()
                        }
                        else -> {
                            if (e is InterruptedException) {
                                // Restores the interrupt status that was cleared when get threw.
                                Thread.currentThread().interrupt()
                            }
                            isCheckedRef.element = false
                            TProxyService.markNativeReusePoisoned()
                        }
                    }
                } finally {
                    if (pfd != null) {
                        try {
                            pfd.close()
                        } catch (e: Exception) {
                            // A close failure only clears the flag; the check below then marks
                            // teardown unhealthy.
                            isCheckedRef.element = false
                        }
                    }
                    // This also acts on a flag the caller had already cleared, not only on
                    // failures in this run.
                    if (!isCheckedRef.element) {
                        synchronized(V2RayVpnService.lock) {
                            V2RayVpnService.nativeTeardownUnhealthy = true
                        }
                        TProxyService.markNativeReusePoisoned()
                    }
                    if (!stopNative) {
                        var shouldStopLoops = true
                        synchronized(V2RayVpnService.lock) {
                            // Example: with vpnUseCount 1 and pendingConnectionId -1 the count
                            // drops to 0 and loops stop; with a pending id of 5, or another use
                            // still counted, they keep running.
                            V2RayVpnService.vpnUseCount--
                            if (V2RayVpnService.vpnUseCount != 0 || V2RayVpnService.pendingConnectionId >= 0L) {
                                shouldStopLoops = false
                            }
                        }
                        // Loops stop only while a service instance is still referenced, and the
                        // call is made after the lock is released.
                        if (shouldStopLoops && V2RayVpnService.instanceRef?.get() != null) {
                            V2RayVpnService.stopControllerLoops()
                        }
                    }
                }
            }

            else -> throw UnsupportedOperationException("kind $kind")
        }
    }
}
