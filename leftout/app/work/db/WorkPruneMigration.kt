/*
 * Runs the work database's prune SQL inside one transaction, which commits only if execSQL returns
 * without throwing.
 */
package app.work.db

import androidx.room.x_2
import androidx.work.impl.WorkDatabase
import sqlite.SqlDatabase

class WorkPruneMigration : x_2() {
    override fun a(db: SqlDatabase) {
        db.beginTransaction()
        try {
            db.execSQL(WorkDatabase.getPruneSQL())
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
