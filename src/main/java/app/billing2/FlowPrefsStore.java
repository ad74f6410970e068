/*
 * Keeps at most one FlowReport in a private SharedPreferences file so a connection flow's state
 * can be rebuilt later. save wipes the file and writes every field, leaving out null strings. load
 * reads the keys back, fills missing ones with defaults, and returns null when no flow is stored.
 * clear empties the file. save and load must use the same key names; if only one side is renamed,
 * that field silently falls back to its default on load.
 */
package app.billing2;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenrivel.haloswan.vpn.observability.VpnConnectionObservability;

import app.ixsatec.XrayVersion;
import app.telemetry.FlowReport;
import app.telemetry.FlowStore;

public final class FlowPrefsStore implements FlowStore {
    public final SharedPreferences prefs;

    /**
     * save and clear remove every key in this preferences file, including keys that this class
     * never wrote.
     */
    public FlowPrefsStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Opens the fixed, private preferences file used for flow reports.
     */
    public FlowPrefsStore(Context context) {
        prefs = context
                .getSharedPreferences("vpn_observability_schema8", Context.MODE_PRIVATE);
    }

    @Override
    public void save(FlowReport flow) {
        // Clearing first means a field that is null in this flow does not keep an earlier flow's
        // value; on load that field takes its default instead.
        SharedPreferences.Editor editor = prefs.edit().clear()
                .putString("kind", flow.kind)
                .putString("flow_id", flow.flowId)
                .putInt("attempt_seq", flow.attemptSeq)
                .putInt("attempt_count", flow.attemptCount)
                .putInt("node_count", flow.nodeCount)
                .putLong("runtime_connection_id", flow.runtimeConnectionId)
                .putLong("started_wall_ms", flow.startedAtMs)
                .putLong("attempt_started_wall_ms", flow.attemptStartedAtMs)
                .putLong("checkpoint_wall_ms", flow.updatedAtMs)
                .putLong("node_list_age_s", flow.nodeListAgeSeconds)
                .putInt("target_port", flow.targetPort);
        // Null strings are left out rather than stored, so load finds the key absent and applies
        // its own default; for example, a null actualTarget comes back as "unknown".
        putIfNotNull(editor, "attempt_id", flow.attemptId);
        putIfNotNull(editor, "connection_id", flow.connectionId);
        putIfNotNull(editor, "node_uid", flow.nodeUid);
        putIfNotNull(editor, "node_lookup_ip", flow.nodeLookupIp);
        putIfNotNull(editor, "actual_target", flow.actualTarget);
        putIfNotNull(editor, "protocol", flow.protocol);
        putIfNotNull(editor, "route_kind", flow.routeKind);
        putIfNotNull(editor, "core_path", flow.corePath);
        putIfNotNull(editor, "core_version", flow.coreVersion);
        // Versions are clamped by VpnConnectionObservability.clampVersion both here and in load,
        // so a value written into this file by any writer is also clamped when read.
        putIfNotNull(editor, "origin_app_version",
                VpnConnectionObservability.clampVersion(flow.appVersion));
        putIfNotNull(editor, "origin_app_build",
                VpnConnectionObservability.clampVersion(flow.appBuild));
        putIfNotNull(editor, "last_completed_core_path", flow.finalCorePath);
        putIfNotNull(editor, "last_completed_core_version", flow.finalCoreVersion);
        putIfNotNull(editor, "stream_security", flow.streamSecurity);
        putIfNotNull(editor, "transport", flow.transport);
        putIfNotNull(editor, "xray_flow", flow.xrayFlow);
        putIfNotNull(editor, "server_runtime_mode", flow.serverRuntimeMode);
        putIfNotNull(editor, "connect_mode", flow.connectMode);
        putIfNotNull(editor, "client_country", flow.clientCountry);
        putIfNotNull(editor, "country_source", flow.countrySource);
        putIfNotNull(editor, "network_type", flow.networkType);
        putIfNotNull(editor, "node_list_source", flow.nodeListSource);
        putIfNotNull(editor, "client_asn", flow.clientAsn);
        putIfNotNull(editor, "last_completed_attempt_id", flow.finalAttemptId);
        putIfNotNull(editor, "last_completed_node_uid", flow.finalNodeUid);
        putIfNotNull(editor, "last_completed_node_lookup_ip", flow.finalNodeLookupIp);
        putIfNotNull(editor, "last_completed_actual_target", flow.finalActualTarget);
        putIfNotNull(editor, "last_completed_protocol", flow.finalProtocol);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after save already sees the new flow.
        editor.apply();
    }

    @Override
    public void clear() {
        prefs.edit().clear().apply();
    }

    @Override
    public FlowReport load() {
        String kind = prefs.getString("kind", null);
        String flowId = prefs.getString("flow_id", null);
        // A stored flow needs both kind and flow_id; after clear, or if either key is missing,
        // nothing counts as saved.
        if (kind == null || flowId == null) return null;
        // Missing keys get the defaults given here: empty strings for node ids and lookup IPs,
        // "unknown" for target, core version, security, transport and runtime mode, and -1 for
        // runtime_connection_id. A missing checkpoint_wall_ms falls back to the later start time:
        // started 1000 and attempt start 4000 give 4000.
        FlowReport flow = new FlowReport(kind, flowId,
                prefs.getString("attempt_id", null),
                prefs.getInt("attempt_seq", 0),
                prefs.getInt("attempt_count", 0),
                prefs.getInt("node_count", 0),
                prefs.getString("connection_id", null),
                prefs.getLong("runtime_connection_id", -1L),
                prefs.getLong("started_wall_ms", 0L),
                prefs.getLong("attempt_started_wall_ms", 0L),
                prefs.getString("node_uid", ""),
                prefs.getString("node_lookup_ip", ""),
                prefs.getString("actual_target", "unknown"),
                prefs.getInt("target_port", 0),
                prefs.getString("protocol", null),
                prefs.getString("route_kind", null),
                prefs.getString("core_path", null),
                prefs.getString("core_version", "unknown"),
                prefs.getString("stream_security", "unknown"),
                prefs.getString("transport", "unknown"),
                prefs.getString("xray_flow", ""),
                prefs.getString("server_runtime_mode", "unknown"),
                prefs.getString("connect_mode", null),
                prefs.getString("client_country", null),
                prefs.getString("country_source", null),
                prefs.getString("network_type", null),
                prefs.getLong("checkpoint_wall_ms", Math.max(
                        prefs.getLong("started_wall_ms", 0L),
                        prefs.getLong("attempt_started_wall_ms", 0L))),
                prefs.getString("last_completed_attempt_id", null),
                prefs.getString("last_completed_node_uid", ""),
                prefs.getString("last_completed_node_lookup_ip", ""),
                prefs.getString("last_completed_actual_target", "unknown"),
                prefs.getString("last_completed_protocol", null));
        // These fields are not constructor arguments and are set after construction;
        // node_list_age_s defaults to -1 so that a missing age stays distinct from an age of zero.
        flow.nodeListSource = prefs.getString("node_list_source", "unknown");
        flow.nodeListAgeSeconds = prefs.getLong("node_list_age_s", -1L);
        flow.clientAsn = prefs.getString("client_asn", null);
        flow.appVersion = VpnConnectionObservability.clampVersion(
                prefs.getString("origin_app_version", "unknown"));
        flow.appBuild = VpnConnectionObservability.clampVersion(
                prefs.getString("origin_app_build", "unknown"));
        // finalCorePath goes through orDefault with "unknown", and finalCoreVersion through
        // XrayVersion.parseVersion, rather than being taken exactly as stored.
        flow.finalCorePath = VpnConnectionObservability.orDefault(
                prefs.getString("last_completed_core_path", "unknown"), "unknown");
        flow.finalCoreVersion = XrayVersion.parseVersion(
                prefs.getString("last_completed_core_version", "unknown"));
        return flow;
    }

    /**
     * Skips only null values; empty or blank strings are still written.
     */
    public static void putIfNotNull(SharedPreferences.Editor editor,
                                    String key,
                                    String value) {
        if (value != null) editor.putString(key, value);
    }
}
