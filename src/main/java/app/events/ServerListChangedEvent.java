package app.events;

/**
 * Posted on the event bus when the server list has changed; the location screen rebuilds its rows.
 */
public final class ServerListChangedEvent {
}
