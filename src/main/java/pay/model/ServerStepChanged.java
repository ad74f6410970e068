package pay.model;

/**
 * Posted when the server list loading moved to another step.
 */
public final class ServerStepChanged {
}
