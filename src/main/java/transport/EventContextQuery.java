/*
 * Runs one of two event-store operations chosen by mode. Mode 0 checks whether any event row
 * belongs to the given context and returns a Boolean. Every other mode runs a SwitchTask through
 * the store's runInTransaction and returns the result as an Iterable.
 */
package transport;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import events.EventRecord;

import model.ExecutionContext;

import store.EventStore;
import store.StoreHolder;

import sync.Task2;

import tasks.SwitchTask;

public final class EventContextQuery implements Task2 {

    public final int mode;

    public EventContextQuery(ExecutionContext database, EventRecord eventContext, int mode) {
        this.mode = mode;
        this.database = database;
        this.eventContext = eventContext;
    }

    public final ExecutionContext database;
    public final EventRecord eventContext;

    @Override
    public final Object call() {
        switch (mode) {
            case 0:
                EventRecord eventContext = this.eventContext;
                StoreHolder tuple = database.eventStore;

                EventStore store = (EventStore) tuple;

                SQLiteDatabase db = store.getDatabase();
                // The ID lookup and the existence query share one transaction, so both see the
                // same data.
                db.beginTransaction();
                Boolean hasEvents;
                try {
                    Long result = EventStore.getContextId(db, eventContext);
                    // A context with no stored ID cannot have events, so FALSE is returned without
                    // querying.
                    if (result == null) {
                        hasEvents = Boolean.FALSE;
                    } else {
                        // Only existence matters, so one constant column and one row suffice;
                        // moveToNext is true exactly when a row exists.
                        Cursor cursor = store.getDatabase().rawQuery("SELECT 1 FROM events WHERE context_id = ? LIMIT 1", new String[]{String.valueOf(result)});
                        try {
                            hasEvents = cursor.moveToNext();
                        } finally {
                            cursor.close();
                        }
                    }
                    // This line is reached only when no exception was thrown; otherwise
                    // endTransaction rolls the work back.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return hasEvents;
            default:
                EventStore store2 = (EventStore) database.eventStore;
                EventRecord record2 = this.eventContext;
                return (Iterable) store2.runInTransaction(new SwitchTask(12, store2, record2));
        }
    }
}
