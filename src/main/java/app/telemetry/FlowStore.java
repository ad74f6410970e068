package app.telemetry;

/** Keeps the one open flow or session report of VpnConnectionObservability across process restarts. */
public interface FlowStore {
    void save(FlowReport report);

    FlowReport load();

    void clear();
}
