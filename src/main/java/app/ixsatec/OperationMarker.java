package app.ixsatec;

/**
 * Marks one tracked operation; the generation changes each time the marker is reset.
 */
public final class OperationMarker {
    public long id;
    public long generation;
    public String tag;

    public OperationMarker(long generation, long id, String tag) {
        this.generation = generation;
        this.id = id;
        this.tag = tag;
    }

    /**
     * Equal only when generation, id and tag all match. other.tag must not be null.
     */
    public boolean matches(OperationMarker other) {
        return other.generation == generation && other.id == id && other.tag.equals(tag);
    }

    public OperationMarker() {
    }
}
