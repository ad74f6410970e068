/*
 * Concrete Room database that supplies the open delegate, the change tracker and the two access
 * objects for the swan_cache2 and swan_record2 tables. Room calls createOpenDelegate and
 * createInvalidationTracker while it builds the database. The delegate receives this instance and
 * can call initInvalidationTracker on the opened connection. Each access object is created on
 * first request and kept in a volatile field shared across threads.
 */
package com.fenrivel.haloswan.db;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;

import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.core2.FlexHolder;
import app.core2.TaggedHolder;

import schema.OpenDelegate;

@SuppressWarnings("unchecked")
public final class AppDatabase_Impl extends AppDatabase {
  public volatile FlexHolder _recordDao;

  public volatile TaggedHolder _cacheDao;

  @Override
  public RoomOpenDelegate createOpenDelegate() {
    return new OpenDelegate(this);
  }

  /**
   * Lets the open delegate start change tracking on the opened connection.
   */
  public void initInvalidationTracker(SQLiteConnection connection) {
    internalInitInvalidationTracker(connection);
  }

  @Override
  public void clearAllTables() {
    // Empties only the tables named here, so a new table must be added to this list and to the
    // tracker below.
    super.performClear(false, "swan_cache2", "swan_record2");
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views are tracked, so both maps stay empty and only the two named tables
    // raise change notifications.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "swan_cache2","swan_record2");
  }

  @Override
  public List getAutoMigrations(final Map autoMigrationSpecs) {
    // There are no auto-migrations, so the manual migration registered in AppDatabase is the only
    // schema upgrade path.
    return new ArrayList();
  }

  @Override
  public Set getRequiredAutoMigrationSpecs() {
    final HashSet _autoMigrationSpecsSet = new HashSet();
    return _autoMigrationSpecsSet;
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Neither access object needs type converters, so each one maps to an empty list.
    _typeConvertersMap.put(FlexHolder.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(TaggedHolder.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  public FlexHolder recordDao() {
    // Double-checked locking: the volatile read skips the lock once the object exists, and the
    // second check inside the lock stops two threads from each building one.
    if (_recordDao != null) {
      return _recordDao;
    } else {
      synchronized(this) {
        if(_recordDao == null) {
          _recordDao = new FlexHolder(this);
        }
        return _recordDao;
      }
    }
  }

  @Override
  public TaggedHolder cacheDao() {
    // Same double-checked pattern as recordDao, locking on this database instance.
    if (_cacheDao != null) {
      return _cacheDao;
    } else {
      synchronized(this) {
        if(_cacheDao == null) {
          _cacheDao = new TaggedHolder(this);
        }
        return _cacheDao;
      }
    }
  }
}
