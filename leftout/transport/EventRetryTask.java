// Lines moved out of src/main/java/transport/EventRetryTask.java: the datatransport event-store
// retry role (call(), kind 0, Task2) and the scheduled-executor role (scheduleTask, kinds 1 and
// other, ScheduledTaskListener), which no app code constructs, with their imports. Not compiled.
// The class also implemented Task2 (call) and ScheduledTaskListener (scheduleTask) for these roles.

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import clock.Clock2;

import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped$Reason;
import concurrent.CallableWrapper;
import concurrent.RunnableWrapper;
import concurrent.ScheduledExecutor;
import concurrent.ScheduledTaskListener;

import events.EventRecord;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import model.ExecutionContext;

import app.billing2.OfferStore;
import store.EventStore;
import store.NextCallTimeRecorder;

import sync.Task2;


    /**
     * Kind 0 builds the event-store role used by call(); forceTimeoutForTest is the offset added
     * to the clock when the next call time is stored.
     */
    public EventRetryTask(ExecutionContext executionContext, Iterable iterable, EventRecord eventContext, long forceTimeoutForTest) {
        kind = 0;
        this.executionContext = executionContext;
        this.iterable = iterable;
        this.eventContext = eventContext;
        this.forceTimeoutForTest = forceTimeoutForTest;
    }


    /**
     * The scheduler role reuses the same fields: executionContext holds the executor, iterable the
     * task, forceTimeoutForTest the delay and eventContext the TimeUnit. The casts in scheduleTask
     * only hold for objects built here.
     */
    public EventRetryTask(ScheduledExecutor executor, Object task, long delay, TimeUnit unit, int kind) {
        this.kind = kind;
        executionContext = executor;
        iterable = task;
        forceTimeoutForTest = delay;
        eventContext = unit;
    }


    @Override
    public Object call() {
        ExecutionContext context = (ExecutionContext) executionContext;
        Iterable iterable = (Iterable) this.iterable;
        EventRecord eventContext = (EventRecord) this.eventContext;
        EventStore store = (EventStore) context.eventStore;

        // An empty iterable skips all database work, yet the next call time below is still
        // recorded.
        if (iterable.iterator().hasNext()) {
            String updateSql = "UPDATE events SET num_attempts = num_attempts + 1 WHERE _id in ";
            String idList = EventStore.toIdList(iterable);

            // The count runs after the increment, so an event in idList that had 15 attempts
            // reaches 16 and is both counted and deleted in this pass.
            String rawQuery = "SELECT COUNT(*), transport_name FROM events WHERE num_attempts >= 16 GROUP BY transport_name";

            String deleteSql = "DELETE FROM events WHERE num_attempts >= 16";

            SQLiteDatabase database = store.getDatabase();
            // One transaction spans the increment, the count and the delete; if any step throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back the update and the
            // delete together.
            database.beginTransaction();
            try {
                database.compileStatement(updateSql + idList).execute();
                Cursor cursor = database.rawQuery(rawQuery, null);
                try {
                    while (cursor.moveToNext()) {
                        int count = cursor.getInt(0);
                        String transportName = cursor.getString(1);
                        store.recordDropped(count, LogEventDropped$Reason.MAX_RETRIES_REACHED, transportName);
                    }
                } finally {
                    // The cursor is closed before the delete statement runs, even when recording a
                    // drop throws.
                    cursor.close();
                }

                database.compileStatement(deleteSql).execute();
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }

        // For example, a clock time of 1000 and an offset of 500 store 1500 as the next call time
        // for eventContext.
        long startTime = ((Clock2) context.clock).getTime() + forceTimeoutForTest;
        store.runInTransaction(new NextCallTimeRecorder(startTime, eventContext));
        return null;
    }


    @Override
    public ScheduledFuture scheduleTask(OfferStore offerStore) {
        // Kind 1 wraps the task as a Runnable (RunnableWrapper mode 1); every other kind treats it
        // as a Callable (CallableWrapper mode 0). Both hand offerStore to the wrapper and schedule
        // it on the executor's delegate after the stored delay.
        switch (kind) {
            case 1:
                ScheduledExecutor executor = (ScheduledExecutor) executionContext;
                Runnable task = (Runnable) iterable;
                TimeUnit unit = (TimeUnit) eventContext;
                return executor.delegate.schedule(new RunnableWrapper(executor, task, offerStore, 1), forceTimeoutForTest, unit);
            default:
                ScheduledExecutor callableExecutor = (ScheduledExecutor) executionContext;
                TimeUnit timeUnit = (TimeUnit) eventContext;
                return callableExecutor.delegate.schedule(new CallableWrapper(callableExecutor, (Callable) iterable, offerStore, 0), forceTimeoutForTest, timeUnit);
        }
    }
