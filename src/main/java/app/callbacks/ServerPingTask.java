/*
 * Probes one server from a shared list as one of many parallel tasks, writing the outcome onto the
 * server and into collections and counters shared with the other tasks. The semaphore limits how
 * many probes run at once, and the latch is counted down on every exit from run. Failures are
 * tallied by reason in the failures map through ProxyProbe.countKey, and each server read from the
 * list is passed to the callback whether its probe succeeded or not.
 */
package app.callbacks;

import android.net.Network;

import app.teltetor.VpnManager;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.utils.ProbeUtils;
import installation.CheckoutStateHolder;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public final class ServerPingTask implements Runnable {
    public final Semaphore semaphore;
    public final List servers;
    /**
     * Position in servers of the single server this task probes.
     */
    public final int index;
    public final ConcurrentHashMap failures;
    public final List pendingServers;
    public final Network network;
    public final int timeout;
    /**
     * Counts successful probes whose report is marked secure.
     */
    public final AtomicInteger reachableCount;
    /**
     * Counts successful probes whose report code is above 1.
     */
    public final AtomicInteger stableCount;
    public final List okServers;
    public final List failedServers;
    public final CheckoutStateHolder callback;
    public final CountDownLatch doneLatch;

    public ServerPingTask(Semaphore semaphore, List servers, int index, ConcurrentHashMap failures, List pendingServers, Network network, int timeout, AtomicInteger reachableCount, AtomicInteger stableCount, List okServers, List failedServers, CheckoutStateHolder callback, CountDownLatch doneLatch) {
        this.semaphore = semaphore;
        this.servers = servers;
        this.index = index;
        this.failures = failures;
        this.pendingServers = pendingServers;
        this.network = network;
        this.timeout = timeout;
        this.reachableCount = reachableCount;
        this.stableCount = stableCount;
        this.okServers = okServers;
        this.failedServers = failedServers;
        this.callback = callback;
        this.doneLatch = doneLatch;
    }

    @Override
    public void run() {
        boolean ok = false;
        boolean semaphoreHeld = false;
        HaloServer server = null;
        try {
            // The flag set after this records that a permit was taken, so finally releases only a
            // permit actually acquired.
            semaphore.acquire();
            semaphoreHeld = true;
            server = (HaloServer) servers.get(index);
            if (server == null) {
                return;
            }
            String host = ProxyProbe.resolveServerAddress(server);
            if (host == null || host.isEmpty()) {
                server.pingDelayTime = -1L;
                ProxyProbe.countKey(failures, "missing_host");
                return;
            }
            if (network == null) {
                server.pingDelayTime = -1L;
                ProxyProbe.countKey(failures, "no_route");
                return;
            }
            // -1 marks the server unreachable and is set before probing, so an old latency never
            // survives a failed or thrown probe.
            server.pingDelayTime = -1L;
            ProbeReport report = ProbeUtils.probeServer(network, host, server.serverIp, server.serverPort, timeout);
            ok = report.success;
            if (ok) {
                server.pingDelayTime = report.latencyMs;
                ProxyProbe.setPingSelectedCfIp(server, report.status);
                if (report.secure) {
                    reachableCount.incrementAndGet();
                }
                if (report.code > 1) {
                    stableCount.incrementAndGet();
                }
            } else {
                // The report's message is the failure key, so identical messages accumulate in one
                // count.
                ProxyProbe.countKey(failures, report.message);
            }
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag; if the interrupt came while waiting for a permit,
            // server is still null and nothing is reported.
            Thread.currentThread().interrupt();
        } catch (Exception throwable) {
            // Any failure while probing marks the server as failed.
            ok = false;
            ProxyProbe.describeError(throwable);
            if (server != null) {
                server.pingDelayTime = -1L;
                ProxyProbe.countKey(failures, ProbeUtils.errorKey(throwable));
            }
        } finally {
            if (semaphoreHeld) {
                semaphore.release();
            }
            if (server != null) {
                // 2 means success and 1 failure. A successful server moves from failedServers into
                // okServers, and its domain joins VpnManager's usedSet.
                server.pingResult2 = ok ? 2 : 1;
                if (ok) {
                    okServers.add(server);
                    failedServers.remove(server);
                    if (server.serverDomain != null) {
                        VpnManager.getInstance().usedSet.add(server.serverDomain);
                    }
                }
                // A null list entry or an interrupt before the read skips the callback.
                callback.reportServer(server);
            }
            // Counted down even when no permit was acquired, so the latch reaches zero once every
            // task has finished.
            doneLatch.countDown();
        }
    }
}
