package app.telemetry;

/** The flow a connection cycle was bound to when it registered; flowId is null when no flow was open. */
public final class PendingFlow {
    public final String flowId;

    public PendingFlow(String flowId) {
        this.flowId = flowId;
    }
}
