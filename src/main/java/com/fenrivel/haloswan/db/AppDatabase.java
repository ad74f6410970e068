/*
 * Room database exposing two access objects through a lazily built, process-wide singleton.
 * getInstance builds it once under the class lock, registering the 1-to-2 migration and allowing
 * queries on the main thread. Later calls return the same instance, whatever context they pass.
 */
package com.fenrivel.haloswan.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.core2.FlexHolder;
import app.core2.TaggedHolder;

import schema.SchemaMigration;

public abstract class AppDatabase extends RoomDatabase {

    public static AppDatabase instance;

    public abstract FlexHolder recordDao();

    public abstract TaggedHolder cacheDao();

    // Schema migration from version 1 to 2.
    public static final SchemaMigration MIGRATION_1_2 = new SchemaMigration(1, 2, 0);

    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            RoomDatabase.Builder builder =
                    Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "swanx.db");
            builder.addMigrations(MIGRATION_1_2);
            builder.allowMainThreadQueries();
            instance = (AppDatabase) builder.build();
        }

        return instance;
    }

}
