// Lines moved out of src/main/java/app/async/DispatchCallback.java: the roles that no app code
// constructs (a Chartboost show event, the datatransport SQLite event store, commons-lang3
// Failable adapters, Firebase Remote Config rollouts, activation and stream connection, a Play
// services task forwarder), with the implements list and the imports they used. Not compiled.

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;
import app.base.TaskDispatch;
import app.base1.ConfigCache;
import app.base1.ExpiryCheck;
import app.base1.JsonMapper;
import app.callback.ResponseCallback;
import app.config.LegacyFileSet;
import app.config.notify.PublishTask;
import app.config.rollouts.RolloutSnapshot;
import app.core2.FlexHolder;
import app.dispatch.Dispatcher;
import app.eventlog.encoding.PayloadEncoding;
import app.eventlog.metrics.ClientMetricsReport;
import app.eventlog.metrics.DroppedEvent;
import app.eventlog.metrics.GlobalMetrics;
import app.eventlog.metrics.SourceMetrics;
import app.eventlog.metrics.StorageMetrics;
import app.eventlog.metrics.TimeWindow;
import app.eventlog.model.EncodedPayload;
import app.eventlog.model.EventRecord;
import app.eventlog.model.LogEvent;
import app.eventlog.model.LogEventBuilder;
import app.eventlog.store.EventDatabase;
import app.eventlog.store.StoreConfig;
import app.eventlog.store.StoreFunction;
import app.eventlog.store.StoredEvent;
import app.eventlog.sync.Task2;
import app.eventlog.upload.EventEnqueuer;
import app.eventlog.util.PriorityMapping;
import app.installations.AuthToken;
import app.logging.LogUtil;
import app.support.MetricsHolder;
import com.chartboost.sdk.events.ShowEvent;
import com.chartboost.sdk.impl.e2_2;
import com.chartboost.sdk.impl.qb;
import com.chartboost.sdk.impl.ul_2;
import com.google.android.datatransport.Priority;
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigClientException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.commons.lang3.Functions;
import org.apache.commons.lang3.function.Failable;
import org.apache.commons.lang3.function.FailableBiPredicate;
import org.apache.commons.lang3.function.FailableBooleanSupplier;

public final class DispatchCallback implements Continuation, Task2, OnSuccessListener, StoreFunction, ul_2.b_2, Functions.FailableSupplier, FailableBooleanSupplier, Functions.FailableRunnable, Observer, ResponseCallback {

    /**
     * Passes the three fields to e2_2.a; kind is not checked.
     */
    @Override
    public void a() {
        e2_2.a((e2_2) this.first, (ShowEvent) this.second, (qb) this.third);
    }

    @Override
    public Object apply(Object obj) {
        // Kind 4 stores an event and returns its id, or -1 when the store is full. Kind 5 reads
        // event rows into the list. Any other kind builds the client metrics report from
        // dropped-event rows.
        int kind = this.kind;

        LogEventDropped.Reason cacheFull = LogEventDropped.Reason.CACHE_FULL;
        Object third2 = this.third;
        Object second2 = this.second;
        EventDatabase store = (EventDatabase) this.first;
        switch (kind) {
            case 4: {
                LogEvent event = (LogEvent) second2;
                EncodedPayload payload = event.payload;
                String transportName = event.transportName;
                EventRecord record = (EventRecord) third2;
                SQLiteDatabase database = (SQLiteDatabase) obj;
                Integer zero = 0;
                // Used size is page_size times page_count. For example, 4096 × 2560 = 10,485,760
                // bytes. At or above maxStorageBytes, nothing is inserted, one CACHE_FULL drop is
                // recorded for the transport, and -1 is returned.
                long pageCount = store.getDatabase().compileStatement("PRAGMA page_count").simpleQueryForLong();
                long usedBytes = store.getDatabase().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount;
                StoreConfig config = store.config;
                Long result;
                if (usedBytes >= config.maxStorageBytes) {
                    store.recordDroppedEvents(1L, cacheFull, transportName);
                    result = -1L;
                } else {
                    // Events share one transport_contexts row per record. A new row starts with
                    // next_request_ms 0 and, when extras are present, stores them as Base64 with
                    // flag 0 (DEFAULT).
                    Long existingContextId = EventDatabase.findContextId(database, record);
                    long contextId;
                    if (existingContextId != null) {
                        contextId = existingContextId;
                    } else {
                        ContentValues contextValues = new ContentValues();
                        contextValues.put("backend_name", record.backendName);
                        contextValues.put("priority", Integer.valueOf(PriorityMapping.toValue(record.priority)));
                        contextValues.put("next_request_ms", zero);
                        byte[] extras = record.extras;
                        if (extras != null) {
                            contextValues.put("extras", Base64.encodeToString(extras, 0));
                        }
                        contextId = database.insert("transport_contexts", null, contextValues);
                    }
                    int maxBlobBytes = config.maxBlobBytes;
                    byte[] bytes = payload.bytes;
                    // A payload up to maxBlobBytes, inclusive, goes in the events row. A larger
                    // one leaves an empty array in payload and is written to event_payloads after
                    // the event id is known.
                    boolean inline = bytes.length <= maxBlobBytes;
                    ContentValues values = new ContentValues();
                    values.put("context_id", Long.valueOf(contextId));
                    values.put("transport_name", transportName);
                    values.put("timestamp_ms", Long.valueOf(event.eventMillis));
                    values.put("uptime_ms", Long.valueOf(event.uptimeMillis));
                    values.put("payload_encoding", payload.encoding.name);
                    values.put("code", event.code);
                    values.put("num_attempts", zero);
                    values.put("inline", Boolean.valueOf(inline));
                    values.put("payload", inline ? bytes : new byte[0]);
                    values.put("product_id", event.productId);
                    values.put("pseudonymous_id", event.pseudonymousId);
                    values.put("experiment_ids_clear_blob", event.experimentIdsClear);
                    values.put("experiment_ids_encrypted_blob", event.experimentIdsEncrypted);
                    long eventId = database.insert("events", null, values);
                    if (!inline) {
                        // Payloads larger than one row are stored in numbered chunks.
                        int chunkCount = (int) Math.ceil((double) bytes.length / maxBlobBytes);
                        // Sequence numbers start at 1, and the reader joins chunks by
                        // sequence_num. For example, 2500 bytes with a 1000-byte limit gives 3
                        // chunks: 0–1000, 1000–2000 and 2000–2500.
                        for (int sequence = 1; sequence <= chunkCount; sequence++) {
                            byte[] chunk = Arrays.copyOfRange(bytes, (sequence - 1) * maxBlobBytes, Math.min(sequence * maxBlobBytes, bytes.length));
                            ContentValues chunkValues = new ContentValues();
                            chunkValues.put("event_id", Long.valueOf(eventId));
                            chunkValues.put("sequence_num", Integer.valueOf(sequence));
                            chunkValues.put("bytes", chunk);
                            database.insert("event_payloads", null, chunkValues);
                        }
                    }
                    // Each metadata entry becomes its own row keyed by the new event id.
                    for (Iterator iterator = Collections.unmodifiableMap(event.metadata).entrySet().iterator(); iterator.hasNext();) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        ContentValues metadataValues = new ContentValues();
                        metadataValues.put("event_id", Long.valueOf(eventId));
                        metadataValues.put("name", (String) entry.getKey());
                        metadataValues.put("value", (String) entry.getValue());
                        database.insert("event_metadata", null, metadataValues);
                    }
                    result = eventId;
                }
                return result;
            }
            case 5: {
                ArrayList list = (ArrayList) second2;
                EventRecord record = (EventRecord) third2;
                Cursor cursor = (Cursor) obj;
                // Reads columns by position: 0 id, 1 transport_name, 2 timestamp_ms, 3 uptime_ms,
                // 4 payload_encoding, 5 payload, 6 code, 7 inline, 8 product_id, 9
                // pseudonymous_id, and 10 and 11 the experiment id blobs. The query feeding this
                // cursor must keep that order.
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    boolean inline = cursor.getInt(7) != 0;
                    LogEventBuilder builder = new LogEventBuilder();
                    builder.metadata = new HashMap<>();
                    String transportName = cursor.getString(1);
                    // A null transport name throws and stops the whole read. Events already added
                    // to the list stay there.
                    if (transportName == null) {
                        throw new NullPointerException("Null transportName");
                    }
                    builder.transportName = transportName;
                    builder.eventMillis = cursor.getLong(2);
                    builder.uptimeMillis = cursor.getLong(3);
                    if (inline) {
                        String encodingName = cursor.getString(4);
                        // A null encoding name falls back to EventDatabase.DEFAULT_ENCODING.
                        PayloadEncoding encoding = encodingName == null ? EventDatabase.DEFAULT_ENCODING : new PayloadEncoding(encodingName);
                        byte[] blob = cursor.getBlob(5);
                        builder.payload = new EncodedPayload(encoding, blob);
                    } else {
                        String encodingName = cursor.getString(4);
                        PayloadEncoding encoding = encodingName == null ? EventDatabase.DEFAULT_ENCODING : new PayloadEncoding(encodingName);
                        // Non-inline payloads are rebuilt from their chunks in sequence_num order.
                        // The total length is summed first so the result is allocated once. With
                        // no chunk rows, the payload is empty.
                        Cursor chunkCursor = store.getDatabase()
                                .query("event_payloads", new String[]{"bytes"}, "event_id = ?",
                                new String[]{String.valueOf(id)}, null, null, "sequence_num");
                        byte[] bytes;
                        try {
                            ArrayList chunks = new ArrayList<>();
                            int totalLength = 0;
                            while (chunkCursor.moveToNext()) {
                                byte[] blob = chunkCursor.getBlob(0);
                                chunks.add(blob);
                                totalLength += blob.length;
                            }
                            bytes = new byte[totalLength];
                            int offset = 0;
                            for (int index = 0; index < chunks.size(); index++) {
                                byte[] chunk = (byte[]) chunks.get(index);
                                System.arraycopy(chunk, 0, bytes, offset, chunk.length);
                                offset += chunk.length;
                            }
                        } finally {
                            chunkCursor.close();
                        }
                        builder.payload = new EncodedPayload(encoding, bytes);
                    }
                    // Nullable columns are copied only when not NULL. Otherwise the builder keeps
                    // its default.
                    if (!cursor.isNull(6)) {
                        builder.code = cursor.getInt(6);
                    }
                    if (!cursor.isNull(8)) {
                        builder.productId = cursor.getInt(8);
                    }
                    if (!cursor.isNull(9)) {
                        builder.pseudonymousId = cursor.getString(9);
                    }
                    if (!cursor.isNull(10)) {
                        builder.experimentIdsClear = cursor.getBlob(10);
                    }
                    if (!cursor.isNull(11)) {
                        builder.experimentIdsEncrypted = cursor.getBlob(11);
                    }
                    LogEvent event = builder.build();
                    list.add(new StoredEvent(id, record, event));
                }
                return null;
            }
            default: {
                HashMap map = (HashMap) second2;
                MetricsHolder holder = (MetricsHolder) third2;
                ArrayList sources = (ArrayList) holder.sources;
                Cursor cursor = (Cursor) obj;
                store.getClass();
                while (cursor.moveToNext()) {
                    String source = cursor.getString(0);
                    int reasonCode = cursor.getInt(1);
                    // Stored reason codes 1 to 6 map to fixed reasons, and 0 means REASON_UNKNOWN.
                    // Any other code is logged and also treated as REASON_UNKNOWN.
                    LogEventDropped.Reason reason = LogEventDropped.Reason.REASON_UNKNOWN;
                    if (reasonCode != 0) {
                        if (reasonCode == 1) {
                            reason = LogEventDropped.Reason.MESSAGE_TOO_OLD;
                        } else if (reasonCode == 2) {
                            reason = cacheFull;
                        } else if (reasonCode == 3) {
                            reason = LogEventDropped.Reason.PAYLOAD_TOO_BIG;
                        } else if (reasonCode == 4) {
                            reason = LogEventDropped.Reason.MAX_RETRIES_REACHED;
                        } else if (reasonCode == 5) {
                            reason = LogEventDropped.Reason.INVALID_PAYLOD;
                        } else if (reasonCode == 6) {
                            reason = LogEventDropped.Reason.SERVER_ERROR;
                        } else {
                            LogUtil.warn(reasonCode, "SQLiteEventStore",
                                    "%n is not valid. No matched LogEventDropped-Reason found. Treated it as REASON_UNKNOWN");
                        }
                    }
                    long count = cursor.getLong(2);
                    // Drop counts are grouped by source. One source can have several entries, one
                    // per reason row.
                    if (!map.containsKey(source)) {
                        map.put(source, new ArrayList<>());
                    }
                    ((List) map.get(source)).add(new DroppedEvent(count, reason));
                }
                // One SourceMetrics per source. The order follows HashMap iteration and is not
                // defined.
                for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                    int init = SourceMetrics.INIT;
                    new ArrayList<>();
                    String key = (String) entry.getKey();
                    List events = Collections.unmodifiableList((List) entry.getValue());
                    sources.add(new SourceMetrics(key, events));
                }
                long now = store.clock.getTime();
                SQLiteDatabase database = store.getDatabase();
                database.beginTransaction();
                TimeWindow window;
                try {
                    // The report window runs from the stored last upload time to now. The single
                    // state row is read inside a transaction, and the cursor is closed before the
                    // transaction ends.
                    Cursor stateCursor = database.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1",
                            new String[0]);
                    try {
                        stateCursor.moveToNext();
                        long lastUpload = stateCursor.getLong(0);
                        window = new TimeWindow(lastUpload, now);
                    } finally {
                        stateCursor.close();
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                holder.window = window;
                long pageCount = store.getDatabase().compileStatement("PRAGMA page_count").simpleQueryForLong();
                long usedBytes = store.getDatabase().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount;
                // The reported limit is taken from StoreConfig.DEFAULT, not from this store's
                // config.
                long maxBytes = StoreConfig.DEFAULT.maxStorageBytes;
                StorageMetrics storage = new StorageMetrics(usedBytes, maxBytes);
                holder.global = new GlobalMetrics(storage);
                holder.namespace = (String) store.namespaceProvider.get();
                return new ClientMetricsReport((TimeWindow) holder.window, Collections.unmodifiableList(sources), (GlobalMetrics) holder.global, (String) holder.namespace);
            }
        }
    }

    @Override
    public Object storeEvent() {
        EventEnqueuer enqueue = (EventEnqueuer) this.first;
        EventRecord record = (EventRecord) this.second;
        LogEvent event = (LogEvent) this.third;
        EventDatabase store = (EventDatabase) enqueue.store;
        store.getClass();
        Priority priority = record.priority;
        String name = event.transportName;
        String transportName = record.backendName;
        String tag = "TRuntime." + "SQLiteEventStore";
        // Level 3 is Log.DEBUG, so the message is built only when debug logging is enabled for
        // this tag.
        if (Log.isLoggable(tag, 3)) {
            Log.d(tag, "Storing event with priority=" + priority + ", name=" + name + " for destination " + transportName);
        }
        ((Long) store.inTransaction(new DispatchCallback(store, event, record, 4))).getClass();
        enqueue.scheduler.schedule(record, 1, false);
        return null;
    }

    /**
     * Applies first as a two-argument function to second and third; checked exceptions are
     * rethrown by Functions.apply.
     */
    @Override
    public final Object get() {
        return Functions.apply((Functions.FailableBiFunction) this.first, this.second, this.third);
    }

    @Override
    public final boolean getAsBoolean() {
        // Kind 9 tests with Functions.test and every other kind with Failable.test. Both apply
        // first as the predicate to second and third.
        int kind = this.kind;
        switch (kind) {
            case 9:
                return Functions.test((Functions.FailableBiPredicate) this.first, this.second, this.third);
            default:
                return Failable.test((FailableBiPredicate) this.first, this.second, this.third);
        }
    }

    @Override
    public void onSuccess(Object obj) {
        // The value passed in is not used. The snapshot is built from the task's own result.
        FlexHolder holder = (FlexHolder) this.first;
        Task task = (Task) this.second;
        Dispatcher dispatcher = (Dispatcher) this.third;
        JsonMapper value = (JsonMapper) obj;
        try {
            JsonMapper result = (JsonMapper) task.getResult();
            // A null result publishes nothing. Publishing runs on the executor held in
            // holder.extra.
            if (result != null) {
                RolloutSnapshot snapshot = ((LegacyFileSet) holder.target).buildRolloutsState(result);
                ((Executor) holder.extra).execute(new PublishTask(dispatcher, snapshot, 1));
            }
        } catch (FirebaseRemoteConfigException e) {
            // A failure to build the snapshot is logged only, so the listener keeps receiving
            // later updates.
            Log.w("FirebaseRemoteConfig", "Exception publishing RolloutsState to subscriber. Continuing to listen for changes.", e);
        }
    }

    @Override
    public final void run() {
        Functions.accept((Functions.FailableBiConsumer) this.first, this.second, this.third);
    }

    @Override
    public final Object then(Task task) {
        // Kind 0 decides whether to activate fetched config. Kind 2 opens the update stream
        // connection. Any other kind forwards the task's outcome to a completion source.
        switch (this.kind) {
            case 0: {
                ActivationHandler handler = (ActivationHandler) this.first;
                Task fetchedTask = (Task) this.second;
                Task activeTask = (Task) this.third;
                handler.getClass();
                // Resolves to false when the fetch failed or returned nothing. It also resolves to
                // false when the fetched content equals the active content, since there is nothing
                // new to activate.
                if (!fetchedTask.isSuccessful() || fetchedTask.getResult() == null) {
                    return Tasks.forResult(Boolean.FALSE);
                }
                JsonMapper fetched = (JsonMapper) fetchedTask.getResult();
                if (activeTask.isSuccessful()) {
                    JsonMapper active = (JsonMapper) activeTask.getResult();
                    if (active != null && fetched.content.equals(active.content)) {
                        return Tasks.forResult(Boolean.FALSE);
                    }
                }
                ConfigCache cache = handler.cache;
                Executor executor = cache.executor;
                // Storing and the follow-up step run on the cache's executor. Only the final
                // continuation runs on the handler's executor.
                return Tasks.call(executor, new com.unity3d.ads.core.data.repository.d_2(1, cache, fetched)).onSuccessTask(executor, new TaskDispatch(6, cache, fetched)).continueWith(handler.executor, new ActivationContinuation(handler));
            }
            case 2: {
                ExpiryCheck expiryCheck = (ExpiryCheck) this.first;
                Task tokenTask = (Task) this.second;
                Task idTask = (Task) this.third;
                // The token result is checked before the installation id. Each failure is wrapped
                // with its cause as a client exception.
                if (!tokenTask.isSuccessful()) {
                    return Tasks.forException(new FirebaseRemoteConfigClientException("Firebase Installations failed to get installation auth token for config update listener connection.", tokenTask.getException()));
                }
                if (!idTask.isSuccessful()) {
                    return Tasks.forException(new FirebaseRemoteConfigClientException("Firebase Installations failed to get installation ID for config update listener connection.", idTask.getException()));
                }
                HttpURLConnection httpURLConnection;
                try {
                    URL url;
                    try {
                        url = new URL(expiryCheck.buildUrl(expiryCheck.configNamespace));
                    } catch (MalformedURLException e) {
                        Log.e("FirebaseRemoteConfig", "URL is malformed");
                        url = null;
                    }
                    // The connection is opened and given headers here, but no request is sent yet.
                    // An IOException on open becomes a failed task.
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    String token = ((AuthToken) tokenTask.getResult()).token;
                    expiryCheck.setRequestHeaders(httpURLConnection, (String) idTask.getResult(), token);
                } catch (IOException e) {
                    return Tasks.forException(new FirebaseRemoteConfigClientException("Failed to open HTTP stream connection", e));
                }
                return Tasks.forResult(httpURLConnection);
            }
            default: {
                TaskCompletionSource taskCompletionSource = (TaskCompletionSource) this.first;
                AtomicBoolean atomicBoolean = (AtomicBoolean) this.second;
                CancellationTokenSource cancellationTokenSource = (CancellationTokenSource) this.third;
                // Forwards the task's outcome to the completion source. The trySet calls do
                // nothing if the source has already completed.
                if (task.isSuccessful()) {
                    taskCompletionSource.trySetResult(task.getResult());
                } else if (task.getException() != null) {
                    taskCompletionSource.trySetException(task.getException());
                } else if (atomicBoolean.getAndSet(true)) {
                    cancellationTokenSource.cancel();
                }
                // Always returns a completed null task; the real outcome goes through the
                // completion source.
                return Tasks.forResult(null);
            }
        }
    }
