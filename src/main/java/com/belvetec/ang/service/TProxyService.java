package com.belvetec.ang.service;

import android.os.ParcelFileDescriptor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.config.TunConfig;
import app.core.DispatchTask;
import app.vpn.TunStopSignal;

import org.strongswan.android.logic.VpnStateService;

/**
 * The tun bridge between the VPN interface and the core's local SOCKS inbound. Its native part
 * (TunConfig) is one per process, so its lifecycle d is shared by every instance: IDLE, RUNNING
 * while started, STOPPING while a stop runs on the stop executor, UNHEALTHY after a failed stop.
 */
public final class TProxyService {

    public static final TunStopSignal d = new TunStopSignal(VpnStateService.G, Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TunNativeStop");
        thread.setDaemon(true);
        return thread;
    }));

    /** Set after a stop that failed or timed out: the native bridge is not trusted again. */
    private static volatile boolean nativeReusePoisoned;

    public final ParcelFileDescriptor vpnInterface;
    public final int socksPort;
    public final int mtu;

    public TProxyService(ParcelFileDescriptor vpnInterface, int socksPort, int mtu) {
        this.vpnInterface = vpnInterface;
        this.socksPort = socksPort;
        this.mtu = mtu;
    }

    public static void markNativeReusePoisoned() {
        nativeReusePoisoned = true;
    }

    public static boolean isNativeReusePoisoned() {
        return nativeReusePoisoned;
    }

    /**
     * Starts the bridge on the VPN interface. False while a stop still runs, after a failed stop,
     * or without an interface.
     */
    public boolean start() {
        if (vpnInterface == null || nativeReusePoisoned) {
            return false;
        }
        synchronized (d.lock) {
            if (d.state == TunNativeLifecycle.State.STOPPING
                    || d.state == TunNativeLifecycle.State.UNHEALTHY) {
                return false;
            }
            d.generation++;
            d.stopRequested = false;
            d.stopping = false;
            d.stopResult = null;
            TunConfig.start(new TunConfig(vpnInterface.getFd(), socksPort, mtu));
            d.state = TunNativeLifecycle.State.RUNNING;
        }
        return true;
    }

    /**
     * Stops the bridge on the stop executor (DispatchTask kind 3). The future completes STOPPED,
     * or FAILED when the native stop threw; a stop already running is joined.
     */
    public Future<TunNativeLifecycle.StopResult> stopNativeAsync() {
        synchronized (d.lock) {
            if (d.state == TunNativeLifecycle.State.IDLE) {
                return CompletableFuture.completedFuture(TunNativeLifecycle.StopResult.STOPPED);
            }
            if (d.state == TunNativeLifecycle.State.STOPPING && d.stopResult != null) {
                return d.stopResult;
            }
            if (d.state == TunNativeLifecycle.State.UNHEALTHY) {
                return CompletableFuture.completedFuture(TunNativeLifecycle.StopResult.FAILED);
            }
            d.state = TunNativeLifecycle.State.STOPPING;
            d.stopping = false;
            d.stopRequested = false;
            CompletableFuture<TunNativeLifecycle.StopResult> result = new CompletableFuture<TunNativeLifecycle.StopResult>();
            d.stopResult = result;
            d.executor.execute(new DispatchTask(d.generation, d, result, 3));
            return result;
        }
    }
}
