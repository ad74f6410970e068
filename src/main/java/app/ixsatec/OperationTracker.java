/*
 * Keeps one shared marker for the current operation, with id -1 meaning idle.
 */
package app.ixsatec;

@SuppressWarnings({"ALL"})
public abstract class OperationTracker {
    public static final OperationMarker idle;

    static {
        OperationMarker marker = new OperationMarker();
        marker.id = -1L;
        idle = marker;
    }

    public static void resetIfCurrent(long id) {
        synchronized (idle) {
            // A negative id resets unconditionally, and each reset bumps the generation.
            if (id < 0L || idle.id == id) {
                idle.generation++;
                idle.id = -1L;
                idle.tag = null;
            }
        }
    }
}
