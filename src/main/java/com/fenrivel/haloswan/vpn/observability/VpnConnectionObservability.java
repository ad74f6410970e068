/*
 * Turns the VPN connect lifecycle into analytics events. A flow stands for one connect intent, and
 * each cycle id submitted within it becomes an attempt record. The first attempt whose data path
 * becomes ready closes the flow and starts a session, which lasts until the core stops, teardown
 * completes or a new intent supersedes it. Handlers find the attempt through attemptsById or the
 * flow's current attempt and route outcomes through finishAttempt, terminateFlow or endSession,
 * which build maps with newEventMap and pass them to emit. Live flow or session state is written
 * to the FlowStore and mirrored into the crash context, so recoverState can report an interrupted
 * flow or session after a process restart. Handlers such as onSubmit, onDataPathReady and
 * onCoreStopped hold this instance's monitor, and within this class the lock-free helpers
 * finishAttempt, openFlow, terminateFlow and endSession are called only from such handlers.
 */
package com.fenrivel.haloswan.vpn.observability;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.SystemClock;

import com.fenrivel.haloswan.ui.model.HaloServer;

import app.session.SessionStep;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractCollection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

import app.base2.ExceptionLogger;

import app.callbacks.DefaultLabel;
import app.callbacks.VpnAnalytics;
import app.callbacks.VpnUtils;

import app.authflow.AuthInfo;

import app.billing2.HomeOfferSpec;

import app.proxy.ProxyProfile;

import app.ui2.HaloCallbacks;

import app.telemetry.ExpiryCheck;
import app.telemetry.FailureMapper;
import app.telemetry.FlowContext;
import app.telemetry.FlowReport;
import app.telemetry.FlowStore;
import app.telemetry.GeoInfo;
import app.telemetry.PendingFlow;
import app.telemetry.ServerProfile;
import app.telemetry.ServerSummary;
import app.telemetry.SessionEvent;
import app.telemetry.Telemetry;
import app.telemetry.TrafficRecord;

import app.device.QueryInterceptor;

import app.teltetor.AppRuntimeHelper;
import app.teltetor.VpnManager;

import app.ixsatec.ErrorClassifier;
import app.ixsatec.XrayVersion;

import app.remote2.NetworkHostResolver;

/**
 * VPN 连接观测：记录连接流程、单次尝试、数据面探测与会话结束事件
 */
public final class VpnConnectionObservability {
    /**
     * Read by probeNetwork to look up the active network; while it is null every flow reports its
     * network type as "unknown".
     */
    public Context appContext;
    public boolean started;
    public FlowContext activeFlow;
    public SessionStep activeSession;
    /**
     * Sent unchanged as teardown_epoch in the teardown-stuck event; nothing in this class assigns
     * it.
     */
    public long teardownEpoch;
    /**
     * Baseline, in SystemClock.elapsedRealtime milliseconds, for the elapsed_ms of the
     * teardown-stuck event. It is reset to 0 once the core stops or teardown completes.
     */
    public long teardownStartMs;
    /**
     * One-shot latch for reportTeardownStuck. onCoreStopped and onTeardownCompleted clear it, so
     * only one stuck report goes out per teardown.
     */
    public boolean teardownReported;
    /**
     * Session that reportTeardownStuck prefers over resolveSummary; it is cleared at the same
     * points as the teardown latch.
     */
    public SessionEvent pendingAttempt;
    /**
     * Most recent summary, written by finishAttempt, onAttemptConnected and terminateFlow.
     * resolveSummary falls back to it only when asked with a negative cycle id.
     */
    public SessionEvent lastSummary;
    /**
     * Built with this instance; onSubmit asks it for per-attempt connection stats, which
     * finishAttempt later reports along with the result.
     */
    public final HaloCallbacks dataPathProbe = new HaloCallbacks(this);
    public long startedRealtime = -1L;
    /**
     * All three maps are keyed by cycle id and use access order (third constructor argument true),
     * so every get or put moves the entry to the end. This entry holds the flow id that was live
     * when the cycle was registered, or null if none was open. onSubmit and onRouteSkipped use it
     * to reject a cycle that belongs to another flow.
     */
    public final Map<Long, PendingFlow> pendingFlows = new LinkedHashMap<>(33, 0.75f, true);
    /**
     * Attempt record per cycle. A resubmit of the same cycle to a different route replaces the
     * entry.
     */
    public final Map<Long, TrafficRecord> attemptsById = new LinkedHashMap<>(33, 0.75f, true);
    /**
     * Summary captured when a cycle's attempt finished or connected; resolveSummary reads it after
     * live records.
     */
    public final Map<Long, SessionEvent> summariesById = new LinkedHashMap<>(33, 0.75f, true);
    public final LongSupplier clock;
    /**
     * Holds at most one FlowReport: the open flow while connecting, then the live session.
     * Terminal events and session end clear it.
     */
    public FlowStore stateStore;
    /**
     * Receives the identifiers of the current attempt (updateCrashContext) and is cleared when an
     * attempt fails or a flow or session ends.
     */
    public final ExpiryCheck crashContext;

    public VpnConnectionObservability(LongSupplier clock, FlowStore stateStore, ExpiryCheck crashContext) {
        this.clock = clock;
        this.stateStore = stateStore;
        this.crashContext = crashContext;
    }

    /**
     * Writes one node key only. The uid wins when non-empty, the lookup IP is used only when the
     * uid is empty, and nothing is written for a null snapshot or when both are empty.
     */
    public static void putNodeKey(LinkedHashMap<String, Object> fields, ServerProfile snapshot) {
        if (snapshot != null && !snapshot.uid.isEmpty()) {
            fields.put("node_uid", snapshot.uid);
            return;
        }
        if (snapshot != null && !snapshot.ip.isEmpty()) {
            fields.put("node_lookup_ip", snapshot.ip);
        }
    }

    /**
     * Both app strings are cut to 32 characters by clampVersion; the core version is normalised by
     * XrayVersion.parseVersion.
     */
    public static void putAppVersions(LinkedHashMap<String, Object> fields, String appVersion, String appBuild, String coreVersion) {
        fields.put("origin_app_version", clampVersion(appVersion));
        fields.put("origin_app_build", clampVersion(appBuild));
        fields.put("core_version", XrayVersion.parseVersion(coreVersion));
    }

    /**
     * SHA-256 前 8 字节的十六进制摘要
     */
    public static String shortHash(String raw) {
        // Null or empty input is hashed as "unknown", so equal-but-missing inputs share one
        // digest. The result is 16 hex characters.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(orDefault(raw, "unknown").getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder(16);
            for (int i = 0; i < 8; i++) {
                // Formatting a byte with %02x prints its unsigned value, so a negative byte such
                // as -1 becomes "ff" and every byte adds exactly two characters.
                text.append(String.format(Locale.US, "%02x", bytes[i]));
            }
            return text.toString();
        } catch (NoSuchAlgorithmException ignored) {
            // Fallback when SHA-256 is unavailable: the hex of String.hashCode, which can be
            // shorter than 16 characters.
            return Integer.toHexString(orDefault(raw, "unknown").hashCode());
        }
    }

    /**
     * A null or empty value yields the fallback, and a null fallback yields "unknown". For
     * example, orDefault("", null) is "unknown", while orDefault(null, "") is "", which callers
     * use to mean "absent".
     */
    public static String orDefault(String value, String fallback) {
        if (value != null && !value.isEmpty()) {
            return value;
        }
        if (fallback == null) {
            return "unknown";
        }
        return fallback;
    }

    /**
     * A null event maps to ServerSummary.EMPTY. A null server keeps the event's ids but fills each
     * server field with "", 0, "unknown" or "not_applicable".
     */
    public static ServerSummary toServerSummary(SessionEvent event) {
        if (event == null) {
            return ServerSummary.EMPTY;
        }
        ServerProfile snap = event.server;
        String corePath = snap != null ? snap.corePath : "unknown";
        return new ServerSummary(event.flowId, event.attemptId, event.connectionId,
                snap != null ? snap.uid : "", snap != null ? snap.ip : "", snap != null ? snap.actualTarget : "",
                snap != null ? snap.port : 0, snap != null ? snap.routeKind : "unknown", snap != null ? snap.protocol : "unknown",
                corePath, event.coreVersion, snap != null ? snap.runtimeMode : "unknown",
                snap != null ? snap.streamSecurity : "unknown", snap != null ? snap.transport : "unknown",
                snap != null ? snap.transportProfile : "not_applicable", snap != null ? snap.xrayFlow : "",
                event.clientCountry, event.networkType);
    }

    /**
     * Example: a 40-character version string keeps its first 32 characters; null or empty becomes
     * "unknown".
     */
    public static String clampVersion(String value) {
        String text = orDefault(value, "unknown");
        return text.length() > 32 ? text.substring(0, 32) : text;
    }

    /**
     * Common header of every event except the plan, which writes the same three keys itself. These
     * keys count toward emit's 25-field limit, and finishAttempt removes strategy_version to stay
     * within it.
     */
    public static LinkedHashMap<String, Object> newEventMap(String flowId) {
        LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
        fields.put("schema_ver", 9L);
        fields.put("flow_id", flowId);
        fields.put("strategy_version", "observe_v3");
        return fields;
    }

    /**
     * Hashes protocol, route kind, transport and stream security joined by "|". Servers that
     * differ only in address share one fingerprint; a null profile hashes "unknown".
     */
    public static String configFingerprint(ServerProfile snap) {
        if (snap == null) {
            return shortHash("unknown");
        }
        String protocol = snap.protocol;
        String routeKind = snap.routeKind;
        String transport = snap.transport;
        String streamSecurity = snap.streamSecurity;
        return shortHash(orDefault(protocol, "unknown") + "|" + orDefault(routeKind, "unknown") + "|"
                + orDefault(transport, "unknown") + "|" + orDefault(streamSecurity, "unknown"));
    }

    /**
     * 基于 FNV-1a 哈希按百分比抽样
     */
    public static boolean shouldSample(int requestedPercent, String key) {
        // Percent is clamped to 0..100. At 0, or with a null key, nothing is sampled; at 100 every
        // key is sampled without hashing.
        int percent = Math.max(0, Math.min(100, requestedPercent));
        if (percent > 0 && key != null) {
            if (percent < 100) {
                byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
                long hash = 2166136261L;
                for (byte value : bytes) {
                    // 32-bit FNV-1a step: xor in the unsigned byte, multiply by the prime, and
                    // mask to 32 bits so the long stays a non-negative 32-bit value.
                    hash = (hash ^ (value & 0xffL)) * 16777619L & 0xffffffffL;
                }
                // The hash picks a bucket 0..99, and only buckets below percent are sampled. With
                // percent 5, keys landing in buckets 0 to 4 pass, and the same key always gives
                // the same answer.
                if (hash % 100L >= percent) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 记录数据面就绪时间与探测方式
     */
    public final synchronized void onReady(long cycleId, HaloServer server, String probeKind) {
        TrafficRecord record = findAttempt(cycleId, server);
        if (record != null && !record.finished) {
            // Only the first readiness time counts; later calls for the same attempt leave the
            // time and probe kind untouched.
            if (record.dataPathRealtime <= 0L) {
                record.dataPathRealtime = SystemClock.elapsedRealtime();
                record.probeKind = orDefault(probeKind, "unknown");
                persistFlow();
            }
        }
    }

    /**
     * Reacts to the core stopping: a still-running attempt fails as tunnel_stopped_early with a
     * failure-detail event. A live session on this cycle ends with "core_stopped", and the
     * teardown bookkeeping is reset for the next teardown.
     */
    public final void onCoreStopped(long cycleId, HaloServer server) {
        synchronized (this) {
            TrafficRecord record = findAttempt(cycleId, server);
            if (record != null && !record.finished) {
                finishAttempt(record, "failed", new AuthInfo("tunnel", "tunnel_stopped_early", "accepted_stopped", 1), true);
            }
            // Runs after the attempt is finished, so an attempt that never connected is reported
            // as failed before any session-end check. A negative cycle id ends whatever session is
            // live.
            endSessionIfMatching(cycleId, "core_stopped");
            synchronized (this) {
                pendingAttempt = null;
                teardownReported = false;
                teardownStartMs = 0L;
            }
        }
    }

    /**
     * Saves only while a flow is open. After connect, the flow is closed and onAttemptConnected
     * saves the session report instead. Store failures are swallowed so telemetry never interrupts
     * the caller.
     */
    public final void persistFlow() {
        FlowContext context = activeFlow;
        if (context != null && !context.closed) {
            try {
                FlowStore store = stateStore;
                store.save(FlowReport.fromFlow(context, System.currentTimeMillis()));
            } catch (Throwable error) {
                "flow persistence failed type=".concat(error.getClass().getSimpleName());
                try {
                    int level = ExceptionLogger.DEFAULT_LEVEL;
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * 按内核日志文本归类错误族并生成错误签名
     */
    public final synchronized void onCoreLogMessage(long cycleId, String message) {
        // Looks up the attempt by cycle id only, without the current-attempt fallback used by
        // findAttempt.
        TrafficRecord record = attemptsById.get(cycleId);
        if (record != null && !record.finished && message != null) {
            String lower = message.toLowerCase(Locale.US);
            String family;
            // The order of these tests sets priority. A message containing both "tls" and
            // "timeout" is classed "handshake". A message matching none of the keywords returns
            // early and keeps any earlier classification, while a later matching message
            // overwrites it.
            if (lower.contains("auth") || lower.contains("credential") || lower.contains("password")) {
                family = "auth";
            } else if (lower.contains("dns") || lower.contains("lookup")) {
                family = "dns";
            } else if (lower.contains("handshake") || lower.contains("tls")) {
                family = "handshake";
            } else if (lower.contains("timeout")) {
                family = "timeout";
            } else if (lower.contains("error") || lower.contains("fail") || lower.contains("unreachable")) {
                family = "core_error";
            } else {
                return;
            }
            record.errorFamily = family;
            // The signature input is built from the family and core path, so two messages in the
            // same family on the same core path give the same signature.
            record.errorSignature = shortHash("0|" + family + "|" + orDefault(record.server.corePath, "libxray"));
        }
    }

    /**
     * Reports a route that was skipped without an attempt. It reuses the onSubmit rules for
     * finding or opening the flow, counts the skip and records its failure so a later
     * exhaustRetryQueue reports it.
     */
    public final synchronized void onRouteSkipped(long cycleId, HaloServer server, String reason, String backend) {
        PendingFlow flow = pendingFlows.get(cycleId);
        ServerProfile profile = ServerProfile.forServer(server, backend);
        if (activeFlow == null || activeFlow.closed) {
            // The cycle was registered under a flow that is no longer open, so the skip is dropped
            // rather than opening a new flow for a stale cycle.
            if (flow != null && flow.flowId != null) {
                try {
                    int level = ExceptionLogger.DEFAULT_LEVEL;
                } catch (Throwable ignored) {
                }
                return;
            }
            // No flow was open and the cycle was not tied to one, so a new flow is opened with
            // this route as its only candidate.
            openFlow(cycleId, profile);
        }

        if (activeFlow == null || activeFlow.closed) {
            return;
        }

        // A cycle registered under a different flow id belongs to an older intent and is ignored.
        if (flow != null && flow.flowId != null && !flow.flowId.equals(activeFlow.id)) {
            return;
        }

        // If this cycle already has an attempt in the current flow, the route was not skipped, so
        // nothing is reported.
        TrafficRecord existing = attemptsById.get(cycleId);
        if (existing != null && existing.flowId.equals(activeFlow.id)) {
            return;
        }

        // skippedRoutes doubles as the 1-based route_seq: the first skip in a flow is reported as
        // 1, the second as 2.
        activeFlow.skippedRoutes++;
        // The mapped failure becomes the flow's lastFailure; its type and message are reported as
        // fail_stage and fail_code.
        AuthInfo error = FailureMapper.map(reason);
        activeFlow.lastFailure = error;
        LinkedHashMap<String, Object> fields = newEventMap(activeFlow.id);
        fields.put("route_seq", (long) activeFlow.skippedRoutes);
        putNodeKey(fields, profile);
        fields.put("new_vps_protocol", profile.protocol);
        fields.put("target_port", (long) profile.port);
        fields.put("actual_target", profile.actualTarget);
        fields.put("route_kind", profile.routeKind);
        fields.put("core_path", profile.corePath);
        fields.put("fail_stage", error.type);
        fields.put("fail_code", error.message);
        fields.put("stream_security", profile.streamSecurity);
        fields.put("transport", profile.transport);
        fields.put("server_runtime_mode", profile.runtimeMode);
        fields.put("transport_profile", profile.transportProfile);
        fields.put("client_country", activeFlow.geo.country);
        fields.put("network_type", activeFlow.geo.networkType);
        emit("vpn_connect_route_skipped", fields);
        persistFlow();
    }

    /**
     * 断开流程卡住时只上报一次
     */
    public final synchronized void reportTeardownStuck(String scene, String backend, long cycleId, long stopCount) {
        // Returns before looking up a session, so only the first report after a reset is sent.
        if (teardownReported) {
            return;
        }
        SessionEvent session = pendingAttempt;
        if (session == null) {
            session = resolveSummary(cycleId);
        }
        // The latch is set only once a session is found, so a call with nothing to report does not
        // use up the single report.
        if (session == null) {
            return;
        }
        teardownReported = true;
        LinkedHashMap<String, Object> fields = newEventMap(session.flowId);
        if (session.attemptId != null) {
            fields.put("attempt_id", session.attemptId);
        }
        if (session.connectionId != null) {
            fields.put("connection_id", session.connectionId);
        }
        fields.put("fail_stage", "teardown");
        fields.put("fail_code", "unknown");
        fields.put("scene", orDefault(scene, "service_stop"));
        // elapsed_ms and stop_count are clamped to zero or more.
        fields.put("elapsed_ms", Math.max(0L, SystemClock.elapsedRealtime() - teardownStartMs));
        fields.put("stop_count", Math.max(0L, stopCount));
        // If the caller gives no backend, the session's core path is reported instead.
        fields.put("backend", orDefault(backend, session.corePath));
        fields.put("teardown_epoch", teardownEpoch);
        emit("vpn_teardown_stuck", fields);
    }

    public final synchronized void onCoreError(long cycleId, HaloServer server, AuthInfo error) {
        // Codes that ErrorClassifier does not know are ignored entirely.
        if (!ErrorClassifier.isKnownCode(error.type)) {
            return;
        }
        TrafficRecord record = findAttempt(cycleId, server);
        // Applies only to unfinished libxray attempts. It overwrites any family and signature set
        // from log messages, and finishAttempt later reads them for the failure detail.
        if (record != null && !record.finished && "libxray".equals(record.server.corePath)) {
            record.errorFamily = orDefault(error.message, "core");
            // A missing detail is stored as "", which finishAttempt's orDefault treats as absent
            // and replaces with a computed signature.
            record.errorSignature = orDefault(error.detail, "");
        }
    }

    /**
     * 进程重启后补报上次未结束的流程或会话
     */
    public final void recoverState() {
        // Runs before the store is read, so crash context left from the previous process is
        // dropped even if loading fails.
        clearCrashContext();
        FlowReport report;
        try {
            report = stateStore.load();
            // The store is cleared right after a successful load, so a saved report is replayed at
            // most once even if emitting fails later.
            stateStore.clear();
            if (report == null) {
                return;
            }
        } catch (Throwable error) {
            "state recovery failed type=".concat(error.getClass().getSimpleName());
            try {
                int level = ExceptionLogger.DEFAULT_LEVEL;
            } catch (Throwable ignored) {
            }
            return;
        }
        String finalAttemptId = report.finalAttemptId;
        String coreVersion = report.coreVersion;
        String networkType = report.networkType;
        String countrySource = report.countrySource;
        String clientCountry = report.clientCountry;
        String connectMode = report.connectMode;
        String corePath = report.corePath;
        String attemptId = report.attemptId;
        String connectionId = report.connectionId;
        String kind = report.kind;
        String flowId = report.flowId;
        if (flowId != null) {
            // A saved session with a connection id is reported as a vpn_session_end with
            // end_reason "app_terminated". Node uid is preferred over lookup IP, as in putNodeKey.
            if ("session".equals(kind) && connectionId != null) {
                LinkedHashMap<String, Object> fields = newEventMap(flowId);
                fields.put("connection_id", connectionId);
                if (attemptId != null) {
                    fields.put("attempt_id", attemptId);
                }
                fields.put("end_reason", "app_terminated");
                String lookupIp = report.nodeLookupIp;
                String nodeUid = report.nodeUid;
                if (!nodeUid.isEmpty()) {
                    fields.put("node_uid", nodeUid);
                } else if (!lookupIp.isEmpty()) {
                    fields.put("node_lookup_ip", lookupIp);
                }
                fields.put("new_vps_protocol", orDefault(report.protocol, "unknown"));
                fields.put("core_path", orDefault(corePath, "unknown"));
                fields.put("actual_target", orDefault(report.actualTarget, "unknown"));
                fields.put("connect_mode", orDefault(connectMode, "external"));
                fields.put("client_country", orDefault(clientCountry, "unknown"));
                fields.put("country_source", orDefault(countrySource, "unknown"));
                fields.put("network_type", orDefault(networkType, "unknown"));
                // The ASN is sent only when NetworkHostResolver accepts it as an AS number.
                if (NetworkHostResolver.isAsNumber(report.clientAsn)) {
                    fields.put("client_asn", report.clientAsn);
                }
                putAppVersions(fields, report.appVersion, report.appBuild, coreVersion);
                emit("vpn_session_end", fields);
                return;
            }
            if ("flow".equals(kind)) {
                // 进行中的尝试未完成，不计入尝试次数
                int inFlight = attemptId != null && !attemptId.isEmpty() ? 1 : 0;
                // Example: a report with attemptCount 3 and a non-empty attemptId counts 2
                // attempts; with attemptCount 0 and an attempt in flight the result is clamped to
                // 0, not -1.
                int attempts = Math.max(0, report.attemptCount - inFlight);
                LinkedHashMap<String, Object> fields = newEventMap(flowId);
                fields.put("result", "aborted");
                fields.put("fail_stage", "unknown");
                fields.put("fail_code", "app_terminated");
                // Uses the wall-clock times saved in the report, so the duration covers the time
                // up to the last save, not up to the restart.
                fields.put("total_ms", Math.max(0L, report.updatedAtMs - report.startedAtMs));
                fields.put("attempt_count", (long) attempts);
                // node_count is capped at the attempt count: a report with nodeCount 5 and 2
                // completed attempts sends 2.
                fields.put("node_count", (long) Math.min(Math.max(0, report.nodeCount), attempts));
                // Final-attempt fields are sent only when at least one attempt completed and its
                // id was saved.
                if (attempts > 0 && finalAttemptId != null && !finalAttemptId.isEmpty()) {
                    fields.put("final_attempt_id", finalAttemptId);
                    String finalUid = report.finalNodeUid;
                    String finalLookupIp = report.finalNodeLookupIp;
                    String nodeUid = orDefault(finalUid, "");
                    if (!nodeUid.isEmpty()) {
                        fields.put("final_node_uid", nodeUid);
                    }
                    if (finalLookupIp != null && !finalLookupIp.isEmpty()) {
                        fields.put("final_node_lookup_ip", finalLookupIp);
                    }
                    fields.put("final_actual_target", orDefault(report.finalActualTarget, "unknown"));
                    fields.put("new_vps_protocol", orDefault(report.finalProtocol, "unknown"));
                }
                fields.put("connect_mode", orDefault(connectMode, "external"));
                fields.put("client_country", orDefault(clientCountry, "unknown"));
                fields.put("country_source", orDefault(countrySource, "unknown"));
                fields.put("network_type", orDefault(networkType, "unknown"));
                fields.put("node_list_source", orDefault(report.nodeListSource, "unknown"));
                fields.put("node_list_age_s", report.nodeListAgeSeconds);
                if (NetworkHostResolver.isAsNumber(report.clientAsn)) {
                    fields.put("client_asn", report.clientAsn);
                }
                boolean hasAttempt = attempts > 0;
                // With a completed attempt, core path and version come from that final attempt;
                // otherwise the report-level values are used.
                fields.put("core_path", hasAttempt ? report.finalCorePath : orDefault(corePath, "unknown"));
                putAppVersions(fields, report.appVersion, report.appBuild, hasAttempt ? report.finalCoreVersion : coreVersion);
                emit("vpn_connect_terminal", fields);
            }
        }
    }

    /**
     * Registers a cycle before it is submitted, tagging it with the flow that is open at that
     * moment (or null). onSubmit and onRouteSkipped use the tag to reject cycles from older
     * intents. It also raises maxCycleId, which exhaustIfStuck checks so a flow is not ended while
     * a newer cycle is pending.
     */
    public final synchronized void registerPending(long cycleId, HaloServer server) {
        ServerProfile.forServer(server, null);
        FlowContext flow = activeFlow;
        String flowId = flow != null && !flow.closed ? flow.id : null;
        pendingFlows.put(cycleId, new PendingFlow(flowId));
        FlowContext current = activeFlow;
        if (current != null && !current.closed) {
            current.maxCycleId = Math.max(current.maxCycleId, cycleId);
        }
    }

    /**
     * Search order: the live session if it matches the cycle, or any live session for a negative
     * id. Then the attempt record (with its connection id, if any), then the stored summary, and
     * finally lastSummary, but only for a negative id.
     */
    public final SessionEvent resolveSummary(long cycleId) {
        SessionStep session = activeSession;
        if (session != null) {
            SessionEvent event = (SessionEvent) session.session;
            if (!session.ended && (cycleId < 0L || event.cycleId == cycleId)) {
                return event;
            }
        }
        TrafficRecord record = attemptsById.get(cycleId);
        if (record != null) {
            return SessionEvent.fromRecord(record, record.connectionId);
        }
        SessionEvent summary = summariesById.get(cycleId);
        if (summary != null) {
            return summary;
        }
        if (cycleId < 0L) {
            return lastSummary;
        }
        return null;
    }

    public final void clearCrashContext() {
        try {
            crashContext.clear();
        } catch (Throwable error) {
            "crash context clear failed type=".concat(error.getClass().getSimpleName());
            try {
                int level = ExceptionLogger.DEFAULT_LEVEL;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Random lowercase UUID, used for flow ids as well as attempt and connection ids.
     */
    public final String newFlowId() {
        try {
            Locale locale = Locale.US;
            String id = UUID.randomUUID().toString().toLowerCase(locale);
            if (id != null && !id.isEmpty()) {
                return id.toLowerCase(locale);
            }
        } catch (Throwable ignored) {
        }
        return UUID.randomUUID().toString().toLowerCase(Locale.US);
    }

    /**
     * Pushes the attempt's identifiers, server details, config fingerprint and connection id (null
     * until connected) to the crash context. Failures are swallowed.
     */
    public final void updateCrashContext(TrafficRecord record) {
        if (record != null) {
            try {
                ServerProfile profile = record.server;
                crashContext.reportVpnState(new HomeOfferSpec(record.attemptId, profile.uid, profile.protocol, profile.corePath,
                        record.coreVersion, profile.runtimeMode, configFingerprint(profile), record.flowId,
                        record.connectionId, record.appVersion, record.appBuild));
            } catch (Throwable error) {
                "crash context update failed type=".concat(error.getClass().getSimpleName());
                try {
                    int level = ExceptionLogger.DEFAULT_LEVEL;
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * A new connect intent closes any open flow as "aborted", which cancels its running attempt
     * without a failure-detail event, and then ends any live session.
     */
    public final synchronized void onSupersede() {
        FlowContext flow = activeFlow;
        if (flow != null && !flow.closed) {
            terminateFlow("aborted", new AuthInfo("teardown", "superseded_by_new_intent", "user_intent", 1));
        }
        endSession("superseded_by_new_intent");
    }

    /**
     * 开始一次连接尝试，返回尝试标识
     */
    public final synchronized String onSubmit(long cycleId, HaloServer server, String backend, ProxyProfile proxy, String coreVersion) {
        // The cycle's registration tag decides whether this submit may join or open a flow.
        PendingFlow flow = pendingFlows.get(cycleId);
        ServerProfile profile = ServerProfile.fromServer(server, backend, proxy);
        if (activeFlow == null || activeFlow.closed) {
            // The cycle was registered under a flow that has since closed, so the submit is
            // refused with a null attempt id and no flow is opened.
            if (flow != null && flow.flowId != null) {
                try {
                    int level = ExceptionLogger.DEFAULT_LEVEL;
                } catch (Throwable ignored) {
                }
                return null;
            }
            openFlow(cycleId, profile);
        }

        if (activeFlow == null || activeFlow.closed) {
            return null;
        }

        // A cycle tagged with another flow's id is stale for the current flow and is refused.
        if (flow != null && flow.flowId != null && !flow.flowId.equals(activeFlow.id)) {
            try {
                int level = ExceptionLogger.DEFAULT_LEVEL;
            } catch (Throwable ignored) {
            }
            return null;
        }

        // A repeated submit of the same cycle to the same address and endpoint returns the
        // existing attempt id, even if that attempt already finished. A different route falls
        // through and creates a new attempt that replaces the map entry.
        TrafficRecord existing = attemptsById.get(cycleId);
        if (existing != null && existing.flowId.equals(activeFlow.id)) {
            ServerProfile old = existing.server;
            boolean sameRoute = profile != null && old.address.equals(profile.address) && old.endpoint.equals(profile.endpoint);
            if (sameRoute) {
                return existing.attemptId;
            }
        }

        TrafficRecord active = activeFlow.currentAttempt;
        // A submit with a lower non-negative cycle id than the running attempt is stale and
        // refused. Otherwise the running attempt is cancelled as attempt_superseded without a
        // failure detail. Negative cycle ids are never refused here.
        if (active != null && !active.finished) {
            if (cycleId >= 0L && cycleId < active.cycleId) {
                try {
                    int level = ExceptionLogger.DEFAULT_LEVEL;
                } catch (Throwable ignored) {
                }
                return null;
            }
            finishAttempt(active, "cancelled", new AuthInfo("teardown", "attempt_superseded", "user_intent", 1), false);
        }

        FlowContext current = activeFlow;
        // The flow's attempt count gives the new attempt its 1-based sequence number, and the
        // route identity goes into attemptedRoutes, whose size is later reported as node_count.
        current.attempts++;
        current.attemptedRoutes.add(profile.identity());
        TrafficRecord record = new TrafficRecord(activeFlow.id, newFlowId(), activeFlow.attempts, cycleId, profile,
                SystemClock.elapsedRealtime(), System.currentTimeMillis(), activeFlow.geo, XrayVersion.parseVersion(coreVersion));
        activeFlow.currentAttempt = record;
        try {
            // A failure to build the stats is tolerated; the attempt is still registered and
            // finishAttempt reports the result with whatever stats are present.
            record.stats = dataPathProbe.buildConnectionStats(server, proxy);
        } catch (RuntimeException ignored) {
            try {
                int level = ExceptionLogger.DEFAULT_LEVEL;
            } catch (Throwable ignoredAgain) {
            }
        }
        // Stored by cycle id before persisting, so the saved report and the crash context both
        // reflect the new attempt.
        attemptsById.put(cycleId, record);
        updateCrashContext(record);
        persistFlow();
        return record.attemptId;
    }

    /**
     * Starts a new flow for a cycle. Any live session is ended first as superseded, because a flow
     * and a session must not both be live. The network is probed, and the given profile becomes
     * the only candidate (none if null).
     */
    public final void openFlow(long cycleId, ServerProfile profile) {
        SessionStep existingSession = activeSession;
        if (existingSession != null && !existingSession.ended) {
            endSession("superseded_by_new_intent");
        }

        GeoInfo geo = probeNetwork();
        try {
            VpnConnectionObservability holder = Telemetry.TELEMETRY;
        } catch (Throwable ignored) {
        }

        // The sample percent is fixed at 5, so about one flow in twenty also emits per-candidate
        // events.
        int samplePercent = Math.max(0, Math.min(100, 5));
        List<ServerProfile> candidates = profile == null ? Collections.<ServerProfile>emptyList() : Collections.singletonList(profile);
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // The flow's GeoInfo always has connect mode "external"; the network type, country, source
        // and ratios come from probeNetwork. The sampled flag passed here is replaced by
        // shouldSample on the next lines.
        FlowContext flow = new FlowContext(newFlowId(), "system",
                new GeoInfo("external", geo.networkType, geo.country, geo.countrySource, geo.prioritySuccessRatio, geo.challengerRttRatio),
                candidates, elapsedRealtime, System.currentTimeMillis(), 0L, samplePercent >= 100, samplePercent);
        activeFlow = flow;
        // Sampling is keyed on the random flow id, so the choice is made per flow, not per device.
        flow.sampled = shouldSample(samplePercent, flow.id);
        emitPlan(activeFlow);
        if (activeFlow.sampled) {
            emitCandidates(activeFlow);
        }

        // Tags the cycle with the new flow id, so later calls for this cycle recognise the flow as
        // theirs.
        pendingFlows.put(cycleId, new PendingFlow(activeFlow.id));
        persistFlow();
    }

    public final synchronized void onConnectError(long cycleId, HaloServer server, AuthInfo error, boolean timedOut) {
        TrafficRecord record = findAttempt(cycleId, server);
        if (record == null || record.finished) {
            return;
        }
        // For a timeout with no recorded readiness, the readiness time is set to the attempt
        // start, so the probe latency counts from the start of the attempt.
        if (timedOut && record.dataPathRealtime <= 0L) {
            record.dataPathRealtime = record.startRealtime;
        }
        // The attempt result is "timeout" only for the connect_timeout code; every other code is
        // "failed". A failure-detail event is always requested.
        finishAttempt(record,
                "connect_timeout".equals(error.message) ? "timeout" : "failed",
                error,
                true
        );
        // Only timed-out attempts also get a data-path probe event, carrying the same result.
        if (timedOut) {
            emitProbe(record, null, "connect_timeout".equals(error.message) ? "timeout" : "failed", error.message);
        }
    }

    /**
     * Closes an attempt exactly once: sends the vpn_connect_attempt event, updates the owning flow
     * and the summaries, and, when asked, sends one vpn_connect_failure_detail. It then persists
     * the flow and clears the crash context unless the attempt succeeded.
     */
    public final void finishAttempt(TrafficRecord record, String result, AuthInfo error, boolean reportFailure) {
        if (record == null) {
            return;
        }
        String coreVersion = record.coreVersion;
        String attemptId = record.attemptId;
        GeoInfo geo = record.geo;
        String flowId = record.flowId;
        ServerProfile profile = record.server;

        // The finished flag makes repeat calls no-ops, so an attempt is never reported twice.
        if (record.finished) {
            return;
        }
        record.finished = true;
        record.result = result;
        record.totalMs = Math.max(0L, SystemClock.elapsedRealtime() - record.startRealtime);
        try {
            HaloCallbacks.reportConnectionResult(record.stats, result, error);
        } catch (RuntimeException ignored) {
            try {
                int level = ExceptionLogger.DEFAULT_LEVEL;
            } catch (Throwable ignoredAgain) {
            }
        }
        LinkedHashMap<String, Object> fields = newEventMap(flowId);
        // Without strategy_version the fullest attempt event has exactly 25 fields. Keeping it
        // would reach 26, and emit drops events over 25.
        fields.remove("strategy_version");
        fields.put("attempt_id", attemptId);
        fields.put("attempt_seq", (long) record.attemptSeq);
        putNodeKey(fields, profile);
        // A non-empty lookup IP is sent even after putNodeKey has written the uid, so this event
        // can carry both keys.
        if (profile != null && !profile.ip.isEmpty()) {
            fields.put("node_lookup_ip", profile.ip);
        }
        String actualTarget = profile.actualTarget;
        String transportProfile = profile.transportProfile;
        String runtimeMode = profile.runtimeMode;
        String xrayFlow = profile.xrayFlow;
        String transport = profile.transport;
        String streamSecurity = profile.streamSecurity;
        String protocol = profile.protocol;
        String corePath = profile.corePath;
        fields.put("actual_target", actualTarget);
        fields.put("target_port", (long) profile.port);
        fields.put("new_vps_protocol", protocol);
        fields.put("route_kind", profile.routeKind);
        fields.put("result", result);
        // Fail fields are omitted on success, and also whenever no error is given.
        if (error != null && !"success".equals(result)) {
            fields.put("fail_stage", error.type);
            fields.put("fail_code", error.message);
        }
        fields.put("total_ms", record.totalMs);
        String countryCode = geo.country;
        String networkType = geo.networkType;
        fields.put("client_country", countryCode);
        fields.put("country_source", geo.countrySource);
        fields.put("network_type", networkType);
        // The ASN is taken from the active flow only if the record belongs to it; an attempt
        // finished after its flow closed goes without one.
        if (activeFlow != null && activeFlow.id.equals(flowId) && NetworkHostResolver.isAsNumber(activeFlow.clientAsn)) {
            fields.put("client_asn", activeFlow.clientAsn);
        }
        fields.put("core_path", corePath);
        fields.put("core_version", coreVersion);
        fields.put("stream_security", streamSecurity);
        fields.put("transport", transport);
        if (!xrayFlow.isEmpty()) {
            fields.put("xray_flow", xrayFlow);
        }
        fields.put("server_runtime_mode", runtimeMode);
        fields.put("transport_profile", transportProfile);
        emit("vpn_connect_attempt", fields);
        // Clears the flow's current attempt only when the record belongs to the active flow. Later
        // submits then see no running attempt, and terminateFlow builds its summary from
        // lastAttempt.
        if (activeFlow != null && activeFlow.id.equals(flowId)) {
            FlowContext flow = activeFlow;
            flow.currentAttempt = null;
            flow.lastAttempt = record;
            if (error != null) {
                flow.lastFailure = error;
            }
        }

        // Stored without a connection id; onAttemptConnected replaces it with a version that has
        // one when the attempt connects.
        SessionEvent summary = SessionEvent.fromRecord(record, null);
        summariesById.put(record.cycleId, summary);
        lastSummary = summary;
        if (reportFailure && error != null) {
            String failStage = error.type;
            // Cancelled attempts never get a failure detail, and the failureReported flag stops a
            // second one for the same record.
            if (!"cancelled".equals(result) && !record.failureReported) {
                record.failureReported = true;
                LinkedHashMap<String, Object> errorFields = newEventMap(flowId);
                errorFields.put("attempt_id", attemptId);
                String errorCode = error.message;
                errorFields.put("fail_stage", failStage);
                errorFields.put("fail_code", errorCode);
                // Family and signature from onCoreLogMessage or onCoreError take precedence.
                // Otherwise the family falls back to the error detail and the signature to a hash
                // of stage, code and core path.
                errorFields.put("error_family", orDefault(record.errorFamily, error.detail));
                errorFields.put("error_signature", orDefault(record.errorSignature,
                        shortHash(failStage + "|" + errorCode + "|" + corePath)));
                errorFields.put("native_code", String.valueOf(0L));
                errorFields.put("core_path", corePath);
                errorFields.put("core_version", coreVersion);
                errorFields.put("config_version", "observe_v3");
                errorFields.put("config_fingerprint", configFingerprint(profile));
                errorFields.put("new_vps_protocol", protocol);
                errorFields.put("stream_security", streamSecurity);
                errorFields.put("transport", transport);
                errorFields.put("server_runtime_mode", runtimeMode);
                errorFields.put("transport_profile", transportProfile);
                errorFields.put("client_country", geo.country);
                errorFields.put("network_type", networkType);
                emit("vpn_connect_failure_detail", errorFields);
            }
        }
        persistFlow();
        // On success the crash context keeps the attempt, which onAttemptConnected then updates
        // with the connection id.
        if (!"success".equals(result)) {
            clearCrashContext();
        }
    }

    /**
     * Marks a connect as successful. The attempt is finished first, so its success event and flow
     * update happen while the flow is still open. onAttemptConnected then closes the flow and
     * opens the session, and the probe event comes last so it carries the new connection id.
     */
    public final synchronized void onDataPathReady(long cycleId, HaloServer server, String probeKind) {
        TrafficRecord record = findAttempt(cycleId, server);
        if (record == null || record.finished) {
            return;
        }
        // If readiness was never recorded, the start time is used, so probe latency counts from
        // attempt start.
        if (record.dataPathRealtime <= 0L) {
            record.dataPathRealtime = record.startRealtime;
        }
        // A null or empty probe kind keeps the one recorded by onReady, if any.
        record.probeKind = orDefault(probeKind, record.probeKind);
        String connectionId = newFlowId();
        finishAttempt(record, "success", null, false);
        onAttemptConnected(record, connectionId);
        emitProbe(record, connectionId, "success", "ok");
    }

    public final synchronized void onConnectTimeout(long cycleId, HaloServer server) {
        TrafficRecord record = findAttempt(cycleId, server);
        if (record == null || record.finished) {
            return;
        }
        // The timedOut flag passed on is "data path was already ready". A watchdog firing before
        // readiness finishes the attempt as a timeout without a probe event; after readiness it
        // also emits a probe with result "timeout".
        onConnectError(cycleId, server, new AuthInfo("transport", "connect_timeout", "connect_watchdog", 1), record.dataPathRealtime > 0L);
    }

    /**
     * Same session ending and teardown reset as onCoreStopped, but without failing a running
     * attempt; a missing reason becomes "teardown_completed_without_stopped".
     */
    public final void onTeardownCompleted(long cycleId, String reason) {
        synchronized (this) {
            endSessionIfMatching(cycleId, orDefault(reason, "teardown_completed_without_stopped"));
            synchronized (this) {
                pendingAttempt = null;
                teardownReported = false;
                teardownStartMs = 0L;
            }
        }
    }

    /**
     * Finds the attempt for a cycle: first by cycle id, then the active flow's current attempt if
     * its cycle matches (or for any negative id). When a server is given, its address and endpoint
     * must match the recorded profile, rebuilt with the record's core path, or null is returned. A
     * null server skips that check.
     */
    public final TrafficRecord findAttempt(long cycleId, HaloServer server) {
        TrafficRecord record = attemptsById.get(cycleId);
        if (record == null) {
            FlowContext flow = activeFlow;
            if (flow != null) {
                TrafficRecord current = flow.currentAttempt;
                if (current != null && (cycleId < 0L || current.cycleId == cycleId)) {
                    record = current;
                }
            }
        }
        if (record == null) {
            return null;
        }
        if (server != null) {
            ServerProfile snapshot = record.server;
            ServerProfile incoming = ServerProfile.fromServer(server, snapshot.corePath, null);
            if (incoming != null && snapshot.address.equals(incoming.address) && snapshot.endpoint.equals(incoming.endpoint)) {
                return record;
            }
            try {
                int level = ExceptionLogger.DEFAULT_LEVEL;
            } catch (Throwable ignored) {
            }
            return null;
        }
        return record;
    }

    /**
     * 上报埋点，字段超过 25 个时丢弃
     */
    public final void emit(String eventName, LinkedHashMap<String, Object> fields) {
        try {
            if (fields.size() <= 25) {
                // Iterates over a copy, so the caller's map is not touched while the bundle is
                // built.
                Map<String, Object> publicFields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
                Bundle bundle = new Bundle();
                for (Map.Entry<String, Object> entry : publicFields.entrySet()) {
                    Object value = entry.getValue();
                    // Only Long values go in as numbers; everything else, including Double ratios
                    // and null values, is sent as its String.valueOf text.
                    if (value instanceof Long) {
                        bundle.putLong(entry.getKey(), (Long) value);
                    } else {
                        bundle.putString(entry.getKey(), String.valueOf(value));
                    }
                }
                VpnAnalytics.logEventSafely(bundle, eventName);
                return;
            }
            // Events with more than 25 fields are dropped rather than trimmed.
            fields.size();
        } catch (Throwable ignored) {
            try {
                int level = ExceptionLogger.DEFAULT_LEVEL;
            } catch (Throwable ignoredAgain) {
            }
            return;
        }
        try {
            int level = ExceptionLogger.DEFAULT_LEVEL;
        } catch (Throwable ignored) {
        }
    }

    /**
     * One event per candidate. candidate_rank is 1-based because index is incremented before it is
     * written.
     */
    public final void emitCandidates(FlowContext flow) {
        int index = 0;
        while (true) {
            List<ServerProfile> candidates = flow.candidates;
            GeoInfo geo = flow.geo;
            if (index >= candidates.size()) {
                return;
            }
            ServerProfile snapshot = candidates.get(index);
            LinkedHashMap<String, Object> fields = newEventMap(flow.id);
            index++;
            fields.put("candidate_rank", (long) index);
            putNodeKey(fields, snapshot);
            fields.put("supported_protocols", snapshot.supportedProtocols);
            fields.put("node_ping_ms", Math.max(0L, snapshot.pingMs));
            int pingState = snapshot.pingState;
            // Ping state 2 reports "success", 1 "timeout", and any other value "none"; selection
            // source 1 is "history", anything else "selection".
            fields.put("ping_result", pingState == 2 ? "success" : pingState == 1 ? "timeout" : "none");
            fields.put("selection_source", snapshot.selectionSource == 1 ? "history" : "selection");
            fields.put("connect_role", snapshot.connectRole);
            fields.put("network_type", geo.networkType);
            fields.put("client_country", geo.country);
            fields.put("country_source", geo.countrySource);
            fields.put("actual_target", snapshot.actualTarget);
            fields.put("target_port", (long) snapshot.port);
            fields.put("route_kind", snapshot.routeKind);
            emit("vpn_connect_candidate", fields);
        }
    }

    /**
     * Sends the flow's vpn_connect_plan once: planEmitted is set before building, so later calls
     * return at once. The event has exactly 25 fields.
     */
    public final void emitPlan(FlowContext flow) {
        boolean planEmitted = flow.planEmitted;
        List<ServerProfile> candidates = flow.candidates;
        GeoInfo geo = flow.geo;
        if (planEmitted) {
            return;
        }
        flow.planEmitted = true;
        int historyCount = 0;
        int pingCandidates = 0;
        int pingOk = 0;
        int pingTimeout = 0;
        boolean challengerActive = false;
        // A candidate is counted as pinged for any non-zero ping state; states 2 and 1 also count
        // as ok and timeout respectively.
        for (ServerProfile item : candidates) {
            int pingState = item.pingState;
            if (pingState != 0) {
                pingCandidates++;
            }
            if (pingState == 2) {
                pingOk++;
            }
            if (pingState == 1) {
                pingTimeout++;
            }
            if (item.selectionSource == 1) {
                historyCount++;
            }
            if ("challenger".equals(item.connectRole)) {
                challengerActive = true;
            }
        }
        int size = candidates.size();
        // Candidates not from history count as newly selected. Example: 3 candidates with 1 from
        // history give new_selected_count 2.
        int newSelected = Math.max(0, size - historyCount);

        LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
        fields.put("schema_ver", 9L);
        fields.put("flow_id", flow.id);
        fields.put("strategy_version", "observe_v3");
        fields.put("connect_mode", geo.connectMode);
        fields.put("trigger", flow.trigger);
        fields.put("network_type", geo.networkType);
        fields.put("client_country", geo.country);
        fields.put("country_source", geo.countrySource);
        fields.put("candidate_node_count", (long) size);
        fields.put("ping_candidate_count", (long) pingCandidates);
        fields.put("ping_ok_count", (long) pingOk);
        fields.put("ping_timeout_count", (long) pingTimeout);
        // selected_node_count and max_nodes both repeat the candidate count, and
        // timeout_selected_count repeats the ping timeout count.
        fields.put("selected_node_count", (long) size);
        fields.put("new_selected_count", (long) newSelected);
        fields.put("timeout_selected_count", (long) pingTimeout);
        fields.put("max_nodes", (long) size);
        fields.put("priority_success_ratio", geo.prioritySuccessRatio);
        fields.put("challenger_rtt_ratio", geo.challengerRttRatio);
        fields.put("challenger_active", challengerActive ? 1L : 0L);
        fields.put("selection_ms", flow.selectionMs);
        fields.put("selection_result", size == 0 ? "empty" : "ready");
        String policyText = "none";
        fields.put("selection_reason", size == 0 ? "no_candidate" : "none");

        AbstractCollection<String> protocols = new LinkedHashSet<>();
        // Builds the protocol policy from each candidate's comma-separated supported list, or its
        // single protocol when the list is empty. The LinkedHashSet drops repeats in first-seen
        // order, so lists "a,b" and "b,c" give "a,b,c".
        for (ServerProfile item : candidates) {
            String supported = item.supportedProtocols;
            if (supported != null && !supported.isEmpty()) {
                Collections.addAll(protocols, item.supportedProtocols.split(","));
                continue;
            }
            String protocol = item.protocol;
            if (protocol != null) {
                protocols.add(protocol);
            }
        }
        if (!protocols.isEmpty()) {
            policyText = String.join(",", protocols);
            // The joined policy is cut to 100 characters and may end mid-name; with no protocols
            // it stays "none".
            if (policyText.length() > 100) {
                policyText = policyText.substring(0, 100);
            }
        }
        fields.put("protocol_policy", policyText);
        fields.put("candidate_sampled", flow.sampled ? 1L : 0L);
        fields.put("candidate_sample_percent", (long) flow.samplePercent);
        emit("vpn_connect_plan", fields);
    }

    public final void emitProbe(TrafficRecord record, String connectionId, String result, String code) {
        String flowId = record.flowId;
        GeoInfo geo = record.geo;
        ServerProfile profile = record.server;
        LinkedHashMap<String, Object> fields = newEventMap(flowId);
        fields.put("attempt_id", record.attemptId);
        if (connectionId != null) {
            fields.put("connection_id", connectionId);
        }
        // Without a recorded probe kind, strongswan attempts are labelled "system_state" and all
        // others "http_tun".
        fields.put("probe_kind", orDefault(record.probeKind, "strongswan".equals(profile.corePath) ? "system_state" : "http_tun"));
        fields.put("result", result);
        fields.put("code", orDefault(code, "unknown"));
        long readyRealtime = record.dataPathRealtime;
        // Latency counts from readiness when it was recorded, otherwise from attempt start.
        long baseRealtime = readyRealtime <= 0L ? record.startRealtime : readyRealtime;
        fields.put("latency_ms", Math.max(0L, SystemClock.elapsedRealtime() - baseRealtime));
        // probeSeq is pre-incremented, so the first probe of an attempt is 1.
        fields.put("probe_seq", (long) ++record.probeSeq);
        fields.put("network_type", geo.networkType);
        fields.put("client_country", geo.country);
        fields.put("new_vps_protocol", profile.protocol);
        fields.put("core_path", profile.corePath);
        fields.put("core_version", record.coreVersion);
        fields.put("stream_security", profile.streamSecurity);
        fields.put("transport", profile.transport);
        fields.put("server_runtime_mode", profile.runtimeMode);
        fields.put("transport_profile", profile.transportProfile);
        emit("vpn_data_path_probe", fields);
    }

    /**
     * Sends vpn_connect_terminal for a live flow. The connection id appears only with result
     * "connected", and fail fields only with any other result. Totals come from the flow,
     * final-attempt details from the summary.
     */
    public final void emitFlowTerminal(FlowContext flow, String result, AuthInfo error, SessionEvent summary) {
        String flowId = flow.id;
        GeoInfo geo = flow.geo;
        LinkedHashMap<String, Object> fields = newEventMap(flowId);
        String connectionId = summary.connectionId;
        ServerProfile profile = summary.server;
        if (connectionId != null && "connected".equals(result)) {
            fields.put("connection_id", connectionId);
        }
        fields.put("result", result);
        if (error != null && !"connected".equals(result)) {
            fields.put("fail_stage", error.type);
            fields.put("fail_code", error.message);
        }
        fields.put("total_ms", Math.max(0L, SystemClock.elapsedRealtime() - flow.startRealtime));
        fields.put("attempt_count", (long) flow.attempts);
        // node_count is the size of attemptedRoutes, filled by onSubmit; skipped routes do not add
        // to it.
        fields.put("node_count", (long) flow.attemptedRoutes.size());
        String attemptId = summary.attemptId;
        if (attemptId != null) {
            fields.put("final_attempt_id", attemptId);
        }
        if (profile != null) {
            String uid = profile.uid;
            String lookupIp = profile.ip;
            String nodeUid = orDefault(uid, "");
            if (!nodeUid.isEmpty()) {
                fields.put("final_node_uid", nodeUid);
            }
            if (lookupIp != null && !lookupIp.isEmpty()) {
                fields.put("final_node_lookup_ip", lookupIp);
            }
            fields.put("final_actual_target", profile.actualTarget);
            fields.put("new_vps_protocol", profile.protocol);
        }
        fields.put("connect_mode", geo.connectMode);
        fields.put("client_country", geo.country);
        fields.put("country_source", geo.countrySource);
        fields.put("network_type", geo.networkType);
        fields.put("node_list_source", flow.nodeListSource);
        fields.put("node_list_age_s", flow.nodeListAgeSeconds);
        if (NetworkHostResolver.isAsNumber(flow.clientAsn)) {
            fields.put("client_asn", flow.clientAsn);
        }
        fields.put("core_path", summary.corePath);
        fields.put("core_version", summary.coreVersion);
        emit("vpn_connect_terminal", fields);
    }

    public final synchronized void endSessionIfMatching(long cycleId, String reason) {
        SessionStep session = activeSession;
        // A negative cycle id matches any live session; otherwise the session's cycle must equal
        // it.
        if (session != null && !session.ended && (cycleId < 0L || ((SessionEvent) session.session).cycleId == cycleId)) {
            endSession(orDefault(reason, "unknown"));
        }
    }

    /**
     * 采集连接模式、国家与当前网络类型
     */
    public final GeoInfo probeNetwork() {
        String connectMode = "external";
        String countryCode = "unknown";
        String countrySource = "unknown";
        double priorityRatio = 0.0;
        double challengerRatio = 0.0;
        // A failure anywhere in this block keeps the defaults for every value not yet set, so a
        // failed country lookup leaves country and source "unknown" and both ratios 0.0.
        try {
            int type = VpnManager.getInstance().connectType;
            // Only connect type 1 reports "manual"; 0 and every other value report "smart".
            connectMode = type == 0 || type != 1 ? "smart" : "manual";
            QueryInterceptor settings = VpnManager.getInstance().settings;
            DefaultLabel resolution = VpnUtils.detectCountry(settings.simCountry, settings.serverCountry,
                    VpnUtils.getTimezoneCountry(), settings.deviceCountry);
            countryCode = orDefault(resolution.name, "unknown");
            countrySource = orDefault(resolution.label, "unknown");
            AppRuntimeHelper.getRuntime();
            // The ratios become 0.3 and 0.7 once the runtime lookups succeed; they are not read
            // from the runtime.
            priorityRatio = 0.3;
            AppRuntimeHelper.getRuntime();
            challengerRatio = 0.7;
        } catch (Throwable ignored) {
        }

        String networkType;
        Context context = appContext;
        if (context != null) {
            try {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService("connectivity");
                if (manager != null) {
                    // A missing active network or capabilities gives "unknown". The transport
                    // checks use NetworkCapabilities' Wi-Fi (1), cellular (0) and Ethernet (3)
                    // constants in that order, so a network with both Wi-Fi and cellular reports
                    // "wifi".
                    NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
                    if (capabilities == null) {
                        networkType = "unknown";
                    } else if (capabilities.hasTransport(1)) {
                        networkType = "wifi";
                    } else if (capabilities.hasTransport(0)) {
                        networkType = "cellular";
                    } else if (capabilities.hasTransport(3)) {
                        networkType = "ethernet";
                    } else {
                        networkType = "other";
                    }
                } else {
                    networkType = "unknown";
                }
            } catch (Throwable ignored) {
                networkType = "unknown";
            }
        } else {
            networkType = "unknown";
        }
        // The country code is upper-cased, e.g. "de" becomes "DE".
        return new GeoInfo(connectMode, networkType, orDefault(countryCode, "unknown").toUpperCase(Locale.US), countrySource, priorityRatio, challengerRatio);
    }

    /**
     * Turns a successful attempt into a session, but only when the record belongs to the active,
     * still-open flow. Otherwise nothing happens and the attempt keeps no connection id.
     */
    public final void onAttemptConnected(TrafficRecord record, String connectionId) {
        FlowContext flow = activeFlow;
        if (flow != null && !flow.closed && flow.id.equals(record.flowId)) {
            record.connectionId = connectionId;
            // The flow is closed before the terminal event and then dropped, so later submits open
            // a fresh flow.
            activeFlow.closed = true;
            SessionEvent summary = SessionEvent.fromRecord(record, connectionId);
            summariesById.put(record.cycleId, summary);
            lastSummary = summary;
            emitFlowTerminal(activeFlow, "connected", null, summary);
            long elapsedRealtime = SystemClock.elapsedRealtime();
            long currentTimeMillis = System.currentTimeMillis();
            String clientAsn = activeFlow.clientAsn;
            // The session starts at the current elapsedRealtime, which endSession uses for
            // duration_ms, and keeps the flow's ASN for the session-end event.
            activeSession = new SessionStep(summary, elapsedRealtime, currentTimeMillis, clientAsn);
            updateCrashContext(record);
            activeFlow = null;
            SessionStep session = activeSession;
            if (session != null && !session.ended) {
                try {
                    // The session report replaces the saved flow, letting recoverState send a
                    // session end with "app_terminated" if the process dies while connected.
                    stateStore.save(FlowReport.fromSession(session, System.currentTimeMillis()));
                } catch (Throwable error) {
                    "session persistence failed type=".concat(error.getClass().getSimpleName());
                    try {
                        int level = ExceptionLogger.DEFAULT_LEVEL;
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }

    /**
     * Ends the open flow as "exhausted" with the most specific error at hand. No candidates gives
     * plan/no_candidate; otherwise the last recorded failure; otherwise no_candidate_route when
     * nothing was attempted; otherwise a generic queue_exhausted.
     */
    public final synchronized void exhaustRetryQueue() {
        FlowContext flow = activeFlow;
        if (flow == null || flow.closed) {
            return;
        }
        AuthInfo error;
        if (flow.candidates.isEmpty()) {
            error = new AuthInfo("plan", "no_candidate", "selection", 1);
        } else {
            FlowContext current = activeFlow;
            AuthInfo lastFailure = current.lastFailure;
            error = lastFailure != null ? lastFailure
                    : current.attempts == 0 ? new AuthInfo("plan", "no_candidate_route", "route_selection", 1)
                    : new AuthInfo("unknown", "unknown", "queue_exhausted", 1);
        }
        terminateFlow("exhausted", error);
    }

    /**
     * Ends the flow only when it is open, no attempt is running, no newer cycle has been
     * registered and some failure has been recorded. Example: with maxCycleId 7, a call for cycle
     * 5 returns, while a call for cycle 7 goes on to exhaustRetryQueue.
     */
    public final synchronized void exhaustIfStuck(long cycleId) {
        FlowContext flow = activeFlow;
        if (flow == null || flow.closed) {
            return;
        }
        TrafficRecord current = flow.currentAttempt;
        if (current != null && !current.finished) {
            return;
        }
        if (flow.maxCycleId > cycleId) {
            return;
        }
        if (flow.lastFailure == null) {
            return;
        }
        exhaustRetryQueue();
    }

    public final void terminateFlow(String result, AuthInfo error) {
        FlowContext flow = activeFlow;
        if (flow == null || flow.closed) {
            return;
        }
        TrafficRecord current = flow.currentAttempt;
        if (current != null && !current.finished) {
            AuthInfo attemptError;
            // Flows ending as "aborted" or "cancelled" cancel the running attempt with a teardown
            // error and no failure detail. Any other result fails it with the flow's error, as
            // "timeout" when that error is connect_timeout.
            if ("aborted".equals(result)) {
                attemptError = new AuthInfo("teardown", "attempt_superseded", "user_intent", 1);
            } else if ("cancelled".equals(result)) {
                attemptError = new AuthInfo("teardown", "user_cancelled", "user_intent", 1);
            } else {
                attemptError = error;
            }
            String attemptResult = "aborted".equals(result) || "cancelled".equals(result) ? "cancelled"
                    : "connect_timeout".equals(attemptError.message) ? "timeout" : "failed";
            finishAttempt(activeFlow.currentAttempt, attemptResult, attemptError, !"cancelled".equals(attemptResult));
        }
        FlowContext closing = activeFlow;
        closing.closed = true;
        // finishAttempt has just moved the running attempt into lastAttempt, so the summary
        // describes it. A flow with no attempts gets a placeholder summary with cycle -1 and
        // unknown core details.
        TrafficRecord lastAttempt = closing.lastAttempt;
        SessionEvent resolvedSummary;
        if (lastAttempt != null) {
            resolvedSummary = SessionEvent.fromRecord(lastAttempt, null);
        } else {
            GeoInfo geo = closing.geo;
            resolvedSummary = new SessionEvent(closing.id, null, null, -1L, null,
                    geo.connectMode, geo.country, geo.countrySource, geo.networkType,
                    "unknown", "unknown", "unknown");
        }
        if (lastAttempt != null) {
            summariesById.put(lastAttempt.cycleId, resolvedSummary);
        }
        lastSummary = resolvedSummary;
        emitFlowTerminal(activeFlow, result, error, resolvedSummary);
        activeFlow = null;
        // Clearing the store after the terminal event means a later restart does not report this
        // flow a second time.
        try {
            stateStore.clear();
        } catch (Throwable clearError) {
            "state clear failed type=".concat(clearError.getClass().getSimpleName());
            try {
                int level = ExceptionLogger.DEFAULT_LEVEL;
            } catch (Throwable ignored) {
            }
        }
        clearCrashContext();
    }

    /**
     * Sends vpn_session_end once: ended is set first, so a repeated call returns early. Afterwards
     * the session, the saved report and the crash context are all cleared.
     */
    public final void endSession(String reason) {
        SessionStep current = activeSession;
        if (current == null || current.ended) {
            return;
        }
        current.ended = true;
        SessionEvent session = (SessionEvent) current.session;
        String flowId = session.flowId;
        ServerProfile profile = session.server;
        LinkedHashMap<String, Object> fields = newEventMap(flowId);
        fields.put("connection_id", session.connectionId);
        if (session.attemptId != null) {
            fields.put("attempt_id", session.attemptId);
        }
        // Duration uses elapsedRealtime, so wall-clock changes during the session do not affect
        // it.
        fields.put("duration_ms", Math.max(0L, SystemClock.elapsedRealtime() - activeSession.startElapsedMs));
        fields.put("end_reason", orDefault(reason, "unknown"));
        if (profile != null) {
            putNodeKey(fields, profile);
            fields.put("new_vps_protocol", profile.protocol);
            fields.put("core_path", profile.corePath);
            fields.put("actual_target", profile.actualTarget);
        }
        fields.put("connect_mode", session.connectMode);
        fields.put("client_country", session.clientCountry);
        fields.put("country_source", session.countrySource);
        fields.put("network_type", session.networkType);
        if (NetworkHostResolver.isAsNumber((String) activeSession.asn)) {
            fields.put("client_asn", (String) activeSession.asn);
        }
        putAppVersions(fields, session.appVersion, session.appBuild, session.coreVersion);
        emit("vpn_session_end", fields);
        activeSession = null;
        try {
            stateStore.clear();
        } catch (Throwable error) {
            "state clear failed type=".concat(error.getClass().getSimpleName());
            try {
                int level = ExceptionLogger.DEFAULT_LEVEL;
            } catch (Throwable ignored) {
            }
        }
        clearCrashContext();
    }

    /**
     * Returns the connection id of whatever session is held, without checking whether it has
     * ended.
     */
    public final synchronized String getCurrentConnectionId() {
        SessionStep session = activeSession;
        return session != null ? ((SessionEvent) session.session).connectionId : null;
    }

    /**
     * The node uid of the live session's server; null when no session is live or its server is
     * unknown.
     */
    public final synchronized String getConnectedServerId() {
        SessionStep session = activeSession;
        if (session == null || session.ended) {
            return null;
        }
        ServerProfile server = ((SessionEvent) session.session).server;
        return server != null ? server.uid : null;
    }

    /**
     * Unlike resolveSummary, only an exact cycle match on the live session counts; a negative id
     * is not a wildcard here, and every miss gives ServerSummary.EMPTY.
     */
    public final synchronized ServerSummary getSnapshot(long cycleId) {
        SessionStep session = activeSession;
        if (session != null && !session.ended) {
            SessionEvent event = (SessionEvent) session.session;
            if (event.cycleId == cycleId) {
                return toServerSummary(event);
            }
        }
        return ServerSummary.EMPTY;
    }
}
