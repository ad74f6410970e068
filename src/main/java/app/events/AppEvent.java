package app.events;

/**
 * An app-wide event posted on the event bus: its type code and a flag. Type 27: the backend
 * answered a /api/device/ request with 402.
 */
public final class AppEvent {
    public final int type;
    public final boolean flag;

    public AppEvent(int type, boolean flag) {
        this.type = type;
        this.flag = flag;
    }
}
