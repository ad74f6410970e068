package schema;

import androidx.room.migration.Migration;

import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

/**
 * A schema step between two versions of swanx.db. Kind 0 (version 1 to 2) creates the version 2
 * tables that a version 1 database lacks.
 */
public final class SchemaMigration extends Migration {
    public final int kind;

    public SchemaMigration(int startVersion, int endVersion, int kind) {
        super(startVersion, endVersion);
        this.kind = kind;
    }

    @Override
    public void migrate(SQLiteConnection connection) {
        switch (kind) {
            case 0:
                SQLite.execSQL(connection, OpenDelegate.CREATE_CACHE);
                SQLite.execSQL(connection, OpenDelegate.CREATE_RECORD);
                break;
        }
    }
}
