/*
 * Named analytics event. Its parameters are a read-only view of the given LinkedHashMap, so
 * insertion order is kept and changes made to the caller's map still show through.
 */
package app.billing;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TrackingEvent {
    public final String name;
    public final Map params;

    public TrackingEvent(String name, LinkedHashMap params) {
        this.name = name;
        this.params = Collections.unmodifiableMap(params);
    }

}
