/*
 * Runs one fixed statement on swan_cache2, limited to rows whose type is "server", against the
 * SQLite connection passed as the single argument. The statement is chosen by kind: 9 returns
 * those rows as a list of CacheBean, 10 returns their largest time, and 11 deletes them.
 */
package app.dispatch5

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection as SqlConnection
import com.fenrivel.haloswan.db.model.CacheBean

class ConverterDispatcher(
    @JvmField val kind: Int,
) : (Any?) -> Any? {
    /**
     * Any other kind throws IllegalArgumentException naming the kind. An input that is not a
     * connection fails the cast with ClassCastException.
     */
    override fun invoke(input: Any?): Any? = when (kind) {
        // use closes the prepared statement on every exit, including when a column lookup throws.
        9 -> (input as SqlConnection).prepare("SELECT * FROM swan_cache2 WHERE type = ?").use { statement ->
            statement.bindText(1, "server")
            // Column positions are looked up once by name before stepping, so a missing column
            // throws before any row is read.
            val j = getColumnIndexOrThrow(statement, "id")
            val j2 = getColumnIndexOrThrow(statement, "time")
            val j3 = getColumnIndexOrThrow(statement, "type")
            val j4 = getColumnIndexOrThrow(statement, "data")
            val j5 = getColumnIndexOrThrow(statement, "key")
            val arrayList = arrayListOf<CacheBean>()
            while (statement.step()) {
                arrayList.add(
                    CacheBean().apply {
                        cacheId = if (statement.isNull(j)) null else statement.getLong(j)
                        expireTime = statement.getLong(j2)
                        cacheKey = if (statement.isNull(j3)) null else statement.getText(j3)
                        cacheValue = if (statement.isNull(j4)) null else statement.getText(j4)
                        cacheType = if (statement.isNull(j5)) null else statement.getText(j5)
                    },
                )
            }
            arrayList
        }
        10 -> (input as SqlConnection).prepare("SELECT MAX(time) FROM swan_cache2 WHERE type = ?").use { statement ->
            statement.bindText(1, "server")
            // MAX over no matching rows yields one NULL row, so that case returns null rather than
            // 0. A step that yields no row also returns null.
            if (statement.step() && !statement.isNull(0)) statement.getLong(0) else null
        }
        11 -> (input as SqlConnection).prepare("DELETE FROM swan_cache2 WHERE type = ?").use { statement ->
            statement.bindText(1, "server")
            // One step runs the DELETE, and this branch always returns null.
            statement.step()
            null
        }
        // The library kinds (0 to 8, 12 on) stand in leftout/app/dispatch5/ConverterDispatcher.kt.
        else -> throw IllegalArgumentException("kind $kind")
    }
}
