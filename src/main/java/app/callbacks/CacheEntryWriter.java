/*
 * Builds one FlexEntryTask from this writer's fields and the adapter's secondary and tertiary
 * values, then runs it through Room's DBUtil.performBlocking on the calling thread. The flex
 * holder comes from the app database singleton, and its source is used as the Room database. The
 * two flags ask for a writable connection inside a transaction.
 */
package app.callbacks;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;

import app.core2.FlexEntryTask;
import app.core2.FlexHolder;
import app.network.MediaDecoderAdapter;

import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.db.AppDatabase;

/**
 * Writes an entry built from the adapter's values to the database in a transaction.
 * Failures are swallowed.
 */
public final class CacheEntryWriter implements Runnable {
    public final MediaDecoderAdapter adapter;
    public final boolean useTimestamp;
    public final long timestamp;
    public final String key;
    public final long deadline;
    public final boolean withValue;
    public final boolean active;

    public CacheEntryWriter(MediaDecoderAdapter adapter, boolean useTimestamp, long timestamp, String key, long deadline, boolean withValue, boolean active) {
        this.adapter = adapter;
        this.useTimestamp = useTimestamp;
        this.timestamp = timestamp;
        this.key = key;
        this.deadline = deadline;
        this.withValue = withValue;
        this.active = active;
    }

    @Override
    public final void run() {
        MediaDecoderAdapter adapter = this.adapter;
        String key = this.key;
        long deadline = this.deadline;
        boolean active = this.active;
        try {
            FlexHolder holder = AppDatabase.getInstance(SwanApplication.appContext).getFlexHolder();
            // These casts assume adapter.secondary and tertiary hold Strings; otherwise a
            // ClassCastException is thrown and absorbed by the catch below.
            String value = (String) adapter.secondary;
            boolean useTimestamp = this.useTimestamp;
            long timestamp = this.timestamp;
            boolean withValue = this.withValue;
            // useTimestamp sends the single timestamp into exactly one of two slots and zeroes the
            // other; for example, true with 500 gives currentTimestamp 500 and lastUsed 0, and
            // false gives the reverse.
            long lastUsed = useTimestamp ? 0L : timestamp;
            long currentTimestamp = useTimestamp ? timestamp : 0L;
            // Without withValue, the data field gets an empty string instead of the adapter's
            // tertiary value.
            String data = withValue ? (String) adapter.tertiary : "";
            DBUtil.performBlocking(
                (RoomDatabase) holder.source,
                false,
                true,
                new FlexEntryTask(
                    holder,
                    value,
                    currentTimestamp,
                    lastUsed,
                    key,
                    deadline,
                    data,
                    useTimestamp,
                    active
                )
            );
        } catch (RuntimeException e) {
            e.toString();
        }
    }
}
