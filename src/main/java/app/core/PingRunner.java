/*
 * Carries the identity of one connection attempt (start time, timeoutMillis, sequence, server,
 * session and service) and reports on it. finishPing is the success path: under CoreLifecycle.lock
 * it first runs the runner's pending action, then reports success only when the attempt is still
 * current and the reply matches CoreLifecycle.connectionState. probeTargets turns each
 * CredentialCallback's probe fields into a vpn_probe_target_result analytics event.
 */
package app.core;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.belvetec.ang.service.V2RayVpnService;

import app.callbacks.VpnAnalytics;
import app.halo.HaloBroadcaster;
import app.ixsatec.SessionInfo;
import app.ixsatec.SessionManager2;
import app.probe.CredentialCallback;
import app.proxy.ProxyProfile;
import app.telemetry.ServerSummary;
import app.telemetry.Telemetry;

import java.util.Map;

import org.strongswan.android.logic.VpnStateService;

public final class PingRunner {
    public final HaloServer server;
    public final SessionInfo tunnel;
    public final String tag;
    public final ProxyProfile listener;
    public final long timeoutMillis;
    public final V2RayVpnService vpnService;

    /**
     * OnceRunner whose destroyed flag and started compareAndSet gate finishPing; this class only
     * ever moves started from false to true.
     */
    public final OnceRunner state;
    /**
     * Supplies the id and name that each CredentialCallback receives in probeTargets.
     */
    public final ServerSummary sessionId;

    public final long sequence;
    public final long startMillis;

    public PingRunner(ServerSummary serverSummary, OnceRunner onceRunner, long startMillis, long timeoutMillis, HaloServer haloServer, long sequence, SessionInfo sessionInfo, V2RayVpnService v2RayVpnService, long unused, String tag, ProxyProfile proxyProfile) {
        this.sessionId = serverSummary;
        this.state = onceRunner;
        this.startMillis = startMillis;
        this.timeoutMillis = timeoutMillis;
        this.server = haloServer;
        this.sequence = sequence;
        this.tunnel = sessionInfo;
        this.vpnService = v2RayVpnService;
        this.tag = tag;
        this.listener = proxyProfile;
    }

    /**
     * The pending action runs before any check, so it runs even when the reply is rejected.
     * timeoutMillis serves as the key for isCurrent and matchesReply and is also passed to the
     * broadcast and the notification. PingState.matchesReply requires sequence to be non-negative
     * and equal to its expectedNonce.
     */
    public final void finishPing(String message) {
        Object lock = CoreLifecycle.lock;
        OnceRunner runner = state;
        long start = startMillis;
        long timeout = timeoutMillis;
        HaloServer haloServer = server;
        long seq = sequence;
        SessionInfo session = tunnel;
        V2RayVpnService service = vpnService;
        synchronized (lock) {
            runner.runPendingAction();
            // Only the first matching reply for the still-current connection is reported as success.
            if (!runner.destroyed.get() && CoreLifecycle.isCurrent(start, timeout) && CoreLifecycle.connectionState.matchesReply(timeout, seq, haloServer) && runner.started.compareAndSet(false, true)) {
                // The compareAndSet on tornDown lets only one caller send the data-path telemetry
                // for a session, and only while SessionManager2 reports that session active.
                if (SessionManager2.isActive(session) && session != null && session.tornDown.compareAndSet(false, true)) {
                    Telemetry.TELEMETRY.onDataPathReady(session.generation, null, "http_tun");
                }
                FirebaseAnalytics analytics = VpnAnalytics.analytics;
                Bundle bundle = new Bundle();
                VpnAnalytics.logEventWithDomain(bundle, "vpn_ping_final_success");
                HaloBroadcaster.sendFromVpnService(service, 61, haloServer, "", timeout, seq);
                // The service's notification now says connected.
                NotificationHelper.INSTANCE.showNotification(service, VpnStateService.State.CONNECTED, haloServer.getShowName(), timeout);
            }
        }
    }

    /**
     * Each callback is handled on its own. A RuntimeException from one drops only that callback's
     * event, and that includes the ClassCastException raised by a value that is neither Long nor
     * String. An empty field map logs nothing.
     */
    public final void probeTargets(CredentialCallback[] callbacks) {
        for (CredentialCallback credentialCallback : callbacks) {
            ServerSummary summary = sessionId;
            FirebaseAnalytics analytics = VpnAnalytics.analytics;
            try {
                Map<String, Object> fields = credentialCallback.buildProbeFields(summary.id, summary.name);
                if (!fields.isEmpty()) {
                    Bundle bundle = new Bundle();
                    for (Map.Entry<String, Object> entry : fields.entrySet()) {
                        Object value = entry.getValue();
                        if (value instanceof Long) {
                            bundle.putLong(entry.getKey(), ((Long) value).longValue());
                        } else {
                            bundle.putString(entry.getKey(), (String) value);
                        }
                    }
                    VpnAnalytics.logEventSafely(bundle, "vpn_probe_target_result");
                }
            } catch (RuntimeException e) {
            }
        }
    }
}
