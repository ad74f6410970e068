package app.callbacks;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import app.billing.ClockSource;
import app.core.PingRunner;
import app.probe.CancellableSocketFactory;
import app.util.AppUtils;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.fenrivel.haloswan.ui.model.HaloServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

import kotlin.Pair;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class ProxyProbe
{
    /**
     * Pools with 50 and 32 core threads, both built by newPool with daemon threads.
     */
    public static final ScheduledThreadPoolExecutor schedulePool = newPool(50, "schedule-pool-%d");

    public static final ScheduledThreadPoolExecutor xrayProbePool = newPool(32, "xray-probe-%d");

    public static final Object clientLock = new Object();

    /**
     * Single-entry cache holding the last built client and its port; volatile, so the unlocked
     * read in clientForPort sees a fully built pair.
     */
    public static volatile Pair<Integer, OkHttpClient> cachedClient;

    /**
     * Idle core threads time out after 5 seconds, so an unused pool shrinks to zero threads.
     * Cancelled tasks leave the queue at once instead of waiting out their delay, and the daemon
     * threads do not keep the process alive.
     */
    public static ScheduledThreadPoolExecutor newPool(final int poolSize, final String namePattern)
    {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(poolSize, new BasicThreadFactory.Builder().namingPattern(namePattern).daemon(true).build());
        executor.setKeepAliveTime(5L, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    // Reuses the client already built for the same local SOCKS port.
    public static OkHttpClient clientForPort(int socksPort)
    {
        // Fast path without locking. The second check under clientLock stops two threads that both
        // see a new port from building two clients. A different port replaces the one cached
        // entry, so alternating ports rebuild each time.
        final Pair<Integer, OkHttpClient> cached = cachedClient;
        if (cached != null && cached.getFirst() == socksPort) return cached.getSecond();
        synchronized (clientLock)
        {
            Pair<Integer, OkHttpClient> cached2 = cachedClient;
            if (cached2 != null && cached2.getFirst() == socksPort) return cached2.getSecond();
            OkHttpClient.Builder b = new OkHttpClient.Builder();
            Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socksPort));
            // A changed proxy makes learned routes stale; the builder drops its route database.
            b.proxy(proxy);
            // Zero idle connections with a 1 ms keep-alive means no connection is reused, so each
            // probe opens a fresh route through the proxy.
            b.connectionPool(new ConnectionPool(0, 1L, TimeUnit.MILLISECONDS));
            // With retries and redirects off, one failure or a 3xx reply reaches runProbe as is,
            // and a 3xx then counts as HTTP_INVALID_STATUS.
            b.retryOnConnectionFailure(false);
            b.followRedirects(false);
            b.followSslRedirects(false);
            OkHttpClient client = b.build();
            cachedClient = new Pair<>(socksPort, client);
            return client;
        }
    }

    // Capabilities: 12 = internet, 15 = not a VPN, 16 = validated.
    public static boolean hasUsableNetwork(ConnectivityManager cmgr, Network network, boolean requireValidated)
    {
        // A null network, or one for which the system reports no capabilities, is never usable.
        if (network == null) return false;
        NetworkCapabilities caps = cmgr.getNetworkCapabilities(network);
        if (caps == null) return false;
        if (!caps.hasCapability(12)) return false;
        if (!caps.hasCapability(15)) return false;
        // When requireValidated is false, internet plus not-VPN is enough.
        return !requireValidated || caps.hasCapability(16);
    }

    public static boolean isVlessProtocol(HaloServer server)
    {
        return "VL-X".equals(server.serverProtocol) || "VL-R".equals(server.serverProtocol);
    }

    /**
     * Stores cfIp only when the resolved protocol passes AppUtils.isTransportAllowed and cfIp is
     * non-blank and address-shaped; otherwise pingSelectedCfIp keeps its previous value.
     */
    public static void setPingSelectedCfIp(HaloServer server, String cfIp)
    {
        if (!AppUtils.isTransportAllowed(server, resolveProtocol(server))) return;
        if (VpnUtils.isBlankString(cfIp)) return;
        if (!cfIp.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
        {
            if (cfIp.indexOf(':') < 0 || !cfIp.matches("[0-9a-fA-F:]+"))
            {
                return;
            }
        }
        server.pingSelectedCfIp = cfIp;
    }

    public static boolean waitForPort(int port, long deadlineMs, ConnectionAttempt attempt)
    {
        // Ports outside 1 to 65535 fail at once instead of making InetSocketAddress throw.
        if (port <= 0 || port > 65535) return false;
        while (true)
        {
            com.google.android.material.internal.a_2 gate = attempt.resultState;
            ClockSource clock = attempt.scheduler;
            // Tested every round, so the wait ends as soon as resultState.g() returns true.
            if (gate.g()) return false;
            clock.getClass();
            long remaining = deadlineMs - SystemClock.elapsedRealtime();
            if (remaining <= 0L) return false;
            // try-with-resources closes the socket whether or not connect succeeds; a success only
            // shows that the port is accepting connections.
            try (Socket socket = new Socket())
            {
                socket.connect(new InetSocketAddress("127.0.0.1", port), (int) Math.min(150L, remaining));
                return true;
            }
            catch (IOException ignored)
            {
                long left = deadlineMs - SystemClock.elapsedRealtime();
                if (left <= 0L)
                {
                    return false;
                }
                try
                {
                    Thread.sleep(Math.min(100L, left));
                }
                catch (InterruptedException ignored2)
                {
                    // Restores the interrupt flag so callers further up still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    /**
     * Returns the server's current protocol, using FunctionDispatcher(1) when that is blank, and
     * derives a transport from the server fields only for the value old. The checks run in order
     * and the first match wins, so a VL-X server on rayNet ws with a positive port gives ws before
     * the later rule could give tls. For example, VL-R with rayNet tcp and raySslSecurity none
     * yields reality, and an unlisted protocol comes back unchanged.
     */
    public static String resolveProtocol(HaloServer server)
    {
        FunctionDispatcher legacyResolver = new FunctionDispatcher(1);
        if (server == null) return "";
        String protocol = server.getCurrentProtocol();
        if (VpnUtils.isBlankString(protocol))
        {
            protocol = (String) legacyResolver.apply(server);
        }
        if (!"old".equals(protocol)) return protocol;
        if (isVlessProtocol(server))
        {
            // The ws port is serverPort when rayNet is ws and there is no CF domain, otherwise
            // serverPortWs; a non-positive port blocks the ws result.
            int portWs = ("ws".equals(server.rayNet) && VpnUtils.isBlankString(server.serverCfDomain)) ? server.serverPort : server.serverPortWs;
            if (portWs <= 0)
            {
                portWs = 0;
            }
            if (portWs > 0 && "ws".equals(server.rayNet))
            {
                return "ws";
            }
        }
        // grpc and xhttp need both a positive dedicated port and a matching rayNet; VL-X on rayNet
        // grpc with serverPortGrpc 0 falls through to tls.
        if (isVlessProtocol(server) && server.serverPortGrpc > 0 && "grpc".equals(server.rayNet))
        {
            return "grpc";
        }
        if (isVlessProtocol(server) && server.serverPortXhttp > 0 && "xhttp".equals(server.rayNet))
        {
            return "xhttp";
        }
        if ("IKEv1/IKEv2".equals(server.serverProtocol) || "IK2".equals(server.serverProtocol) || "IK3".equals(server.serverProtocol))
        {
            return "ik2";
        }
        if ("VL".equals(server.serverProtocol) || "VL-X".equals(server.serverProtocol))
        {
            return "tls";
        }
        if ("VL-R".equals(server.serverProtocol))
        {
            return "tls".equals(server.raySslSecurity) ? "tls" : "reality";
        }
        if ("SX-H2".equals(server.serverProtocol) || "VL-H2".equals(server.serverProtocol))
        {
            return "hysteria2";
        }
        return server.serverProtocol;
    }

    /**
     * Picks the address to dial. serverIp is used directly when the transport is allowed and the
     * IP is set; otherwise serverIp is used if rayUseIp is 1 or the protocol is usable, else
     * serverDomain. A blank choice falls back to serverIp and null ends as an empty string, so the
     * result is never null.
     */
    public static String resolveServerAddress(HaloServer server)
    {
        if (server == null) return "";
        if (AppUtils.isTransportAllowed(server, resolveProtocol(server)) && !VpnUtils.isBlankString(server.serverIp))
        {
            return server.serverIp;
        }
        String preferred = server.rayUseIp == 1 || AppUtils.isProtocolUsable(server, resolveProtocol(server))
                ? server.serverIp
                : server.serverDomain;
        if (VpnUtils.isBlankString(preferred))
        {
            preferred = server.serverIp;
        }
        return preferred != null ? preferred : "";
    }

    /**
     * Creates the attempt and arms its overall deadline before submitting the probe task, so the
     * timer is already running when probe work begins.
     */
    public static ConnectionAttempt startProbe(int socksPort, long budgetMs, PingRunner callback)
    {
        ClockSource clock = new ClockSource(3);
        ScheduledThreadPoolExecutor executor = xrayProbePool;
        SystemClock.elapsedRealtime();
        // Holds back 500 ms of the caller's budget, so 5000 becomes 4500; a zero or negative
        // budget maps to -1.
        long timeoutMs = budgetMs > 0L ? budgetMs - 500L : -1L;
        ConnectionAttempt attempt = new ConnectionAttempt(callback, timeoutMs, clock, executor);
        ScheduledExecutorService sched = attempt.executor;
        Runnable overall = attempt::onDeadline;
        long deadline = attempt.timeoutMillis;
        attempt.scheduler.getClass();
        // The delay is the gap from now to attempt.timeoutMillis, clamped at zero so a deadline
        // already past fires at once; the returned future is stored on the attempt.
        attempt.timeoutFuture = sched.schedule(overall, Math.max(0L, deadline - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS);
        executor.execute(new ProbeTask(attempt, clock, timeoutMs, socksPort));
        return attempt;
    }

    /**
     * Increments the counter for key in tally, creating it through FunctionDispatcher(0) on first
     * use. computeIfAbsent makes creation atomic, so concurrent callers share one counter. The
     * stored value must be an AtomicInteger or the cast throws, and a null key throws before any
     * lookup.
     */
    public static void countKey(ConcurrentHashMap tally, String key)
    {
        String bucket = key.isEmpty() ? "unknown" : key;
        ((AtomicInteger) tally.computeIfAbsent(bucket, new FunctionDispatcher(0))).incrementAndGet();
    }

    /**
     * Maps a failed plain-http probe to a status, and the first match wins. Any
     * InterruptedIOException, socket and call timeouts included, becomes HTTP_TIMEOUT even if the
     * call was also cancelled. Next come cancellation and then a message naming socks or proxy,
     * lower-cased with Locale.ROOT so the match does not depend on the device language.
     */
    public static String classifySocksError(Call call, Exception error)
    {
        if (error instanceof InterruptedIOException) return "HTTP_TIMEOUT";
        if (call != null && call.isCanceled()) return "RACE_CANCELLED";
        String message = error.getMessage() == null ? "" : error.getMessage().toLowerCase(Locale.ROOT);
        if (message.contains("socks") || message.contains("proxy")) return "SOCKS_NEGOTIATION_FAILED";
        return "HTTP_FAILED";
    }

    /**
     * Same order as classifySocksError, with UnknownHostException as PROXY_DNS_FAILED and
     * SSLException as TLS_HANDSHAKE_FAILED ahead of the message test. Every status returned is on
     * ProbeResult's variant-1 list, so none is rewritten.
     */
    public static String classifyHttpsError(Call call, Exception error)
    {
        if (error instanceof InterruptedIOException) return "HTTP_TIMEOUT";
        if (call != null && call.isCanceled()) return "RACE_CANCELLED";
        if (error instanceof UnknownHostException) return "PROXY_DNS_FAILED";
        if (error instanceof SSLException) return "TLS_HANDSHAKE_FAILED";
        String message = error.getMessage() == null ? "" : error.getMessage().toLowerCase(Locale.ROOT);
        if (message.contains("socks") || message.contains("proxy")) return "SOCKS_NEGOTIATION_FAILED";
        return "HTTP_FAILED";
    }

    // Sends one probe request for the scheme through the local SOCKS port and records the outcome.
    public static void runProbe(String scheme, String url, int socksPort, ConnectionAttempt attempt)
    {
        long deadline = attempt.timeoutMillis;
        attempt.scheduler.getClass();
        // Remaining time, floored at zero so a passed deadline reads as 0.
        long budget = Math.max(0L, deadline - SystemClock.elapsedRealtime());
        // These two early exits sit outside the try and count down the latch themselves, so each
        // path through this method counts it down exactly once. The g() exit records no result,
        // unlike the short-budget exit.
        if (attempt.resultState.g())
        {
            attempt.latchPair.getFirst().countDown();
            return;
        }
        // Less than one second left is reported as INCOMPLETE instead of starting a request.
        if (budget < 1000L)
        {
            attempt.onRequestResult(scheme, ProbeResult.failure("INCOMPLETE", ""));
            attempt.latchPair.getFirst().countDown();
            return;
        }
        Call call = null;
        boolean detachCall = true;
        try
        {
            OkHttpClient probeClient = clientForPort(socksPort);
            if ("https".equals(scheme))
            {
                SSLSocketFactory sslFactory = probeClient.sslSocketFactory();
                if (sslFactory == null)
                {
                    throw new IllegalStateException("CLEARTEXT-only client");
                }
                // The wrapper is stored as attempt.connectCall and released through
                // attempt.cancelConnect in the finally block. cancelAll runs at once if
                // resultState.g() is already true.
                CancellableSocketFactory factory = new CancellableSocketFactory(sslFactory);
                attempt.connectCall = factory;
                if (attempt.resultState.g()) factory.cancelAll();
                OkHttpClient.Builder update = probeClient.newBuilder();
                update.sslSocketFactory(factory, probeClient.x509TrustManager());
                probeClient = update.build();
            }
            Request.Builder requestBuilder = new Request.Builder();
            // Connection: close, together with the zero-idle pool, keeps a connection from being
            // reused by a later probe.
            requestBuilder.header("Connection", "close");
            requestBuilder.get();
            requestBuilder.url(url);
            Request request = requestBuilder.build();
            attempt.scheduler.getClass();
            // Budget is recomputed after client setup, and anything under 1000 ms is zeroed to
            // force INCOMPLETE.
            long budget2 = attempt.timeoutMillis - SystemClock.elapsedRealtime();
            if (budget2 < 1000L)
            {
                budget2 = 0L;
            }
            if (budget2 == 0L || attempt.resultState.g())
            {
                attempt.onRequestResult(scheme, ProbeResult.failure("INCOMPLETE", ""));
                // no call has been registered yet
                detachCall = false;
                return;
            }
            // Each phase timeout is capped at 10 s while the whole-call timeout gets the full
            // budget. With 4200 ms left, connect, read, write and the call all get 4200 ms; with
            // 25000 ms left, each phase gets 10000 ms and the call gets 25000 ms.
            long attemptTimeoutMs = Math.min(10000L, budget2);
            OkHttpClient.Builder timeoutBuilder = probeClient.newBuilder();
            TimeUnit timeUnit = TimeUnit.MILLISECONDS;
            timeoutBuilder.connectTimeout(attemptTimeoutMs, timeUnit);
            timeoutBuilder.readTimeout(attemptTimeoutMs, timeUnit);
            timeoutBuilder.writeTimeout(attemptTimeoutMs, timeUnit);
            call = timeoutBuilder.build().newCall(request);
            call.timeout().timeout(budget2, TimeUnit.MILLISECONDS);
            // Registered before the final check, which also tests call.isCanceled(), so a cancel
            // that lands on the registered call before execution yields INCOMPLETE.
            ConnectionAttempt.setCall(attempt, scheme, call);
            attempt.scheduler.getClass();
            // startedAt is taken before the last checks, so latency includes them as well as
            // connect, TLS and body transfer.
            long startedAt = SystemClock.elapsedRealtime();
            attempt.scheduler.getClass();
            long budget3 = attempt.timeoutMillis - SystemClock.elapsedRealtime();
            if (budget3 < 1000L)
            {
                budget3 = 0L;
            }
            if (budget3 == 0L || attempt.resultState.g() || call.isCanceled())
            {
                // Unlike the earlier INCOMPLETE, this path has a registered call, so the finally
                // block unregisters it.
                attempt.onRequestResult(scheme, ProbeResult.failure("INCOMPLETE", ""));
                return;
            }
            // Tightens the overall timeout to the newest budget, since time has passed during
            // registration.
            call.timeout().timeout(budget3, TimeUnit.MILLISECONDS);
            attempt.resultMapper.markStarted(scheme);
            try (Response response = FirebasePerfOkHttpClient.execute(call))
            {
                int status = response.code();
                ResponseBody body = response.body();
                if (body != null)
                {
                    try (InputStream stream = body.byteStream())
                    {
                        // The body is read to the end and discarded, so latency covers the whole
                        // response, not just its headers.
                        byte[] buf = new byte[8192];
                        while (stream.read(buf) != -1)
                        {
                        }
                    }
                }
                if (response.isSuccessful())
                {
                    attempt.scheduler.getClass();
                    long latency = SystemClock.elapsedRealtime() - startedAt;
                    // 204 and other 2xx codes get distinct success statuses; redirects land in the
                    // else branch because following is off.
                    attempt.onRequestResult(scheme, new ProbeResult(true, latency, status == 204 ? "OK_204" : "OK_2XX", "", 1));
                }
                else
                {
                    attempt.onRequestResult(scheme, ProbeResult.failure("HTTP_INVALID_STATUS", ""));
                }
            }
        }
        catch (Exception error)
        {
            // The raw exception message goes in as detail, but variant 1 keeps only e1_ ids, so an
            // ordinary message such as Connection reset ends up empty.
            attempt.onRequestResult(scheme, ProbeResult.failure("https".equals(scheme) ? classifyHttpsError(call, error) : classifySocksError(call, error), error.getMessage()));
        }
        finally
        {
            // Runs on every path inside the try, including its INCOMPLETE returns.
            if ("https".equals(scheme))
            {
                attempt.cancelConnect();
            }
            if (detachCall)
            {
                ConnectionAttempt.clearCall(attempt, scheme, call);
            }
            // Counted down last, after cleanup, so anyone waiting on the latch finds the result
            // recorded and the call already detached.
            attempt.latchPair.getFirst().countDown();
        }
    }

    /**
     * Builds short display text, preferring the cause's message over the exception's own. Refused,
     * timeout and name-resolution wordings become fixed labels, checked in that order, so a
     * message naming both a refusal and a timeout gets the refusal label. Other messages longer
     * than 80 characters are cut to 77 plus "...", so a 120-character message becomes 80. With no
     * message at all, the simple class name is returned.
     */
    public static String describeError(Exception exc)
    {
        String msg = exc.getMessage();

        Throwable cause = exc.getCause();
        if (cause != null && cause.getMessage() != null) msg = cause.getMessage();

        if (msg != null)
        {
            if (msg.contains("ECONNREFUSED") || msg.contains("Connection refused")) return "\u8fde\u63a5\u88ab\u62d2";

            if (msg.contains("ETIMEDOUT") || msg.contains("timed out") || msg.contains("timeout")) return "\u8d85\u65f6";

            if (msg.contains("UnknownHost") || msg.contains("Unable to resolve")) return "\u65e0\u6cd5\u89e3\u6790";

            if (msg.length() > 80) return msg.substring(0, 77) + "...";

        }

        return msg != null ? msg : exc.getClass().getSimpleName();
    }
}
