package pay.model;

/**
 * Posted on the event bus once the ad SDK initialisation has been started (AdManager.initSdk).
 */
public final class InitEvent {
}
