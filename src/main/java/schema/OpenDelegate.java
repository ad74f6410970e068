/*
 * Defines the version 2 schema Room opens swanx.db with. createAllTables builds both tables and
 * the master row holding the identity hash, and dropAllTables removes the two data tables. onOpen
 * starts invalidation tracking, onPreMigrate removes FTS sync triggers before a migration, and
 * onValidateSchema checks that every expected column is present.
 */
package schema;

import androidx.room.RoomOpenDelegate;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import com.fenrivel.haloswan.db.AppDatabase_Impl;

/**
 * The schema of swanx.db, version 2: swan_cache2 holds the cached server list rows (type, data
 * and the key the list came with, stamped with time), swan_record2 the per-server route results.
 */
public final class OpenDelegate extends RoomOpenDelegate {
    public static final String IDENTITY_HASH = "3f6f1a1c52b94e2c8c0a7d1e5b9e2a40";

    public static final String CREATE_CACHE = "CREATE TABLE IF NOT EXISTS `swan_cache2` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `time` INTEGER NOT NULL, `type` TEXT, `data` TEXT, `key` TEXT)";

    public static final String CREATE_RECORD = "CREATE TABLE IF NOT EXISTS `swan_record2` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `serverIp` TEXT, `successTime` INTEGER NOT NULL, `failTime` INTEGER NOT NULL, `recentRouteFailures` TEXT)";

    public final AppDatabase_Impl database;

    public OpenDelegate(AppDatabase_Impl database) {
        // Version 2, with the same hash given as both the identity hash and the legacy hash that
        // Room compares against the stored master row.
        super(2, IDENTITY_HASH, IDENTITY_HASH);
        this.database = database;
    }

    @Override
    public void createAllTables(SQLiteConnection connection) {
        SQLite.execSQL(connection, CREATE_CACHE);
        SQLite.execSQL(connection, CREATE_RECORD);
        // Room reads row 42 of room_master_table on open to tell whether the schema changed.
        // INSERT OR REPLACE keeps a single row if this runs again.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
    }

    @Override
    public void dropAllTables(SQLiteConnection connection) {
        // room_master_table is left in place, and createAllTables overwrites its row.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `swan_cache2`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `swan_record2`");
    }

    /**
     * Nothing is seeded: both tables start empty.
     */
    @Override
    public void onCreate(SQLiteConnection connection) {
    }

    @Override
    public void onOpen(SQLiteConnection connection) {
        // Without this, Room's observers of the two tables would not hear about writes.
        database.initInvalidationTracker(connection);
    }

    @Override
    public void onPreMigrate(SQLiteConnection connection) {
        DBUtil.dropFtsSyncTriggers(connection);
    }

    /**
     * The migrations leave nothing to finish.
     */
    @Override
    public void onPostMigrate(SQLiteConnection connection) {
    }

    /**
     * Both tables must exist with every column the DAOs read.
     */
    @Override
    public RoomOpenDelegate.ValidationResult onValidateSchema(SQLiteConnection connection) {
        // The first element of each row is the table name and the rest are column names. Only
        // presence is checked, so a column of another type or nullability still passes.
        String[][] expected = {
                {"swan_cache2", "id", "time", "type", "data", "key"},
                {"swan_record2", "id", "serverIp", "successTime", "failTime", "recentRouteFailures"},
        };
        for (String[] table : expected) {
            TableInfo found = TableInfo.read(connection, table[0]);
            for (int i = 1; i < table.length; i++) {
                // The first missing column ends the check. For example, swan_record2 without
                // failTime gives "swan_record2 lacks column failTime. Found: …". An absent table
                // reads with no columns, so it fails on "id".
                if (!found.columns.containsKey(table[i])) {
                    return new RoomOpenDelegate.ValidationResult(false, table[0] + " lacks column " + table[i] + ". Found: " + found);
                }
            }
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
    }
}
