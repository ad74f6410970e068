/*
 * Acts as a function whose behaviour is picked by selector, with first and second carrying the
 * inputs for that case and the argument supplying the SQLite connection. Case 5 hands the bean
 * array to the holder's DAO to write on that connection. Case 6 prepares the SQL, binds the text
 * parameters, and turns each result row into a ServerRecordBean. Any other selector throws
 * IllegalArgumentException.
 */
package app.net

import app.core2.CacheDao

import com.fenrivel.haloswan.db.model.CacheBean
import com.fenrivel.haloswan.db.model.ServerRecordBean
import app.core2.TaggedHolder
import androidx.sqlite.SQLiteConnection
import androidx.room.util.getColumnIndexOrThrow

// Dispatches to one of several callbacks chosen by [selector].
class FunctionDispatcher(
    val selector: Int,
    val first: Any?,
    val second: Any?,
) : (Any?) -> Any? {
    override operator fun invoke(arg: Any?): Any? {
        return when (selector) {
            5 -> {
                val holder = first as TaggedHolder
                val beans = second as Array<CacheBean>
                val connection = arg as SQLiteConnection
                (holder.second as CacheDao).write(connection, beans)
                null
            }
            6 -> {
                val sql = first as String
                val params = second as List<String?>?
                val stmt = (arg as SQLiteConnection).prepare(sql)
                try {
                    if (params == null) {
                        // With a null parameter list, only placeholder 1 is bound, to null.
                        stmt.bindNull(1)
                    } else {
                        for ((index, value) in params.withIndex()) {
                            // SQLite placeholders are 1-based, so list index 0 binds parameter 1.
                            val i = index + 1
                            if (value == null) stmt.bindNull(i) else stmt.bindText(i, value)
                        }
                    }
                    val result: MutableList<ServerRecordBean?> = mutableListOf()
                    // Each column index is looked up by name once before stepping, and the call
                    // throws if the query does not return that column.
                    val id0 = getColumnIndexOrThrow(stmt, "id")
                    val serverIp1 = getColumnIndexOrThrow(stmt, "serverIp")
                    val successTime2 = getColumnIndexOrThrow(stmt, "successTime")
                    val failTime3 = getColumnIndexOrThrow(stmt, "failTime")
                    val recentRouteFailures4 = getColumnIndexOrThrow(stmt, "recentRouteFailures")
                    while (stmt.step()) {
                        val _item: ServerRecordBean? = ServerRecordBean()
                        if (stmt.isNull(id0)) {
                            _item!!.recordId = null
                        } else {
                            _item!!.recordId = stmt.getLong(id0)
                        }
                        if (stmt.isNull(serverIp1)) {
                            _item.host = null
                        } else {
                            _item.host = stmt.getText(serverIp1)
                        }
                        // These two columns are read as longs without a null check, unlike the
                        // others. Column names differ from the fields they fill, e.g. failTime
                        // goes to recordTime and recentRouteFailures to protocol.
                        _item.pingMillis = stmt.getLong(successTime2)
                        _item.recordTime = stmt.getLong(failTime3)
                        if (stmt.isNull(recentRouteFailures4)) {
                            _item.protocol = null
                        } else {
                            _item.protocol = stmt.getText(recentRouteFailures4)
                        }
                        result.add(_item)
                    }
                    result
                } finally {
                    // The statement is closed even when binding, the column lookups or row mapping
                    // throw.
                    stmt.close()
                }
            }
            else -> throw IllegalArgumentException("selector $selector")
        }
    }
}
