package app.core2;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import com.fenrivel.haloswan.db.model.CacheBean;

/**
 * The insert of the swan_cache2 DAO (AppDatabase.cacheDao()): one row per bean, with cacheId as
 * id (null lets SQLite assign it), expireTime as time, cacheKey as type, cacheValue as data and
 * cacheType as key, the same columns ConverterDispatcher 9 reads back.
 */
public final class CacheDao {

    public void write(SQLiteConnection connection, CacheBean[] beans) {
        SQLiteStatement statement = connection.prepare("INSERT OR ABORT INTO `swan_cache2` (`id`,`time`,`type`,`data`,`key`) VALUES (?,?,?,?,?)");
        try {
            for (CacheBean bean : beans) {
                if (bean.cacheId == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, bean.cacheId);
                }
                statement.bindLong(2, bean.expireTime);
                bindText(statement, 3, bean.cacheKey);
                bindText(statement, 4, bean.cacheValue);
                bindText(statement, 5, bean.cacheType);
                statement.step();
                statement.reset();
            }
        } finally {
            statement.close();
        }
    }

    private static void bindText(SQLiteStatement statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindText(index, value);
        }
    }
}
