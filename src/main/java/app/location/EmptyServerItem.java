package app.location;

/**
 * The blank row at the end of the server list (item_server_empty), so the last location is not
 * hidden under the screen's edge.
 */
public final class EmptyServerItem {
}
