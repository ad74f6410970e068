package app.remote2;

import java.util.ArrayList;

/**
 * Plain fields with no locking. The hosts list starts empty and is never replaced.
 */
public final class RemoteRequestState {
    public long timestampMs;
    public boolean completed;
    public final ArrayList hosts = new ArrayList<>();
}
