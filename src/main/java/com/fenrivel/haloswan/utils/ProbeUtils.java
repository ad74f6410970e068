package com.fenrivel.haloswan.utils;

import android.net.Network;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.callbacks.ProbeReport;

public final class ProbeUtils {

    private ProbeUtils() {
    }

    /**
     * Pings a server by a TCP connect to its address and port over the given network. The host's
     * addresses are tried in order, at most two connects in all; when the host can't be resolved,
     * serverIp is tried instead. On success the latency is the connect time in ms (at least 1), the
     * status the address that answered, secure whether that is the server's own serverIp, and the
     * code 2 when the first connect answered, 1 when the second did. A failure carries the
     * errorKey of the last error as its message.
     */
    public static ProbeReport probeServer(Network network, String host, String serverIp, int port, int timeoutMs) {
        String ownIp = serverIp == null ? "" : serverIp.trim();
        Exception last = null;
        List<InetAddress> addresses = new ArrayList<>();
        try {
            addresses.addAll(Arrays.asList(InetAddress.getAllByName(host)));
        } catch (UnknownHostException e) {
            last = e;
            if (!ownIp.isEmpty() && !ownIp.equals(host)) {
                try {
                    addresses.addAll(Arrays.asList(InetAddress.getAllByName(ownIp)));
                } catch (UnknownHostException e2) {
                    last = e2;
                }
            }
        }
        int attempts = Math.min(2, addresses.size());
        for (int i = 0; i < attempts; i++) {
            InetAddress address = addresses.get(i);
            try (Socket socket = new Socket()) {
                network.bindSocket(socket);
                long start = System.nanoTime();
                socket.connect(new InetSocketAddress(address, port), timeoutMs);
                long latencyMs = Math.max(1L, (System.nanoTime() - start) / 1_000_000L);
                String answered = address.getHostAddress();
                return new ProbeReport(true, latencyMs, answered, answered.equals(ownIp), "", i == 0 ? 2 : 1, 0, null);
            } catch (IOException | RuntimeException e) {
                last = e;
            }
        }
        return new ProbeReport(false, -1L, "", false, last == null ? "no_address" : errorKey(last), 0, 0, last);
    }

    /**
     * A short key for the failure tally: connect_timeout, connect_refused, dns_failed, no_route,
     * otherwise the exception's simple class name.
     */
    public static String errorKey(Throwable error) {
        if (error instanceof SocketTimeoutException) return "connect_timeout";
        if (error instanceof ConnectException) return "connect_refused";
        if (error instanceof UnknownHostException) return "dns_failed";
        if (error instanceof NoRouteToHostException) return "no_route";
        return error.getClass().getSimpleName();
    }
}
