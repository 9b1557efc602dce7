/*
 * Stores, reads and clears GeoZone rows, following the same pattern as the Surface DAO. insertAll
 * passes the list to a ZoneInsertionAdapter inside one transaction. getAll binds one key argument
 * and maps each row to a GeoZone. deleteAll runs the SQL from ZoneDeleteStatement, which is
 * compiled once and shared. All three methods use the same RoomDatabase and refuse to run inside a
 * suspending transaction.
 */
package net.pelvevik.android.core.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.pelvevik.android.core.events.EventTask;
import net.pelvevik.android.core.modules.GeoZone;
import net.pelvevik.android.core.modules.MonitoringInfo;

@SuppressWarnings("unchecked")
public final class ZoneDao_Impl implements ZoneDao {
  private final RoomDatabase __db;

  /**
   * Built once and reused on every insert; it maps GeoZone fields to bind positions 1 to 6.
   */
  private final EntityInsertionAdapter<GeoZone> __insertionAdapterOfGeoZone;

  /**
   * Acquired and released around each deleteAll call, so the compiled statement is reused rather
   * than rebuilt.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public ZoneDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGeoZone = new ZoneInsertionAdapter(this, __db);
    this.__preparedStmtOfDelete = new ZoneDeleteStatement(this, __db);
  }

  @Override
  public void insertAll(List<GeoZone> zones) {
    __db.assertNotSuspendingTransaction();
    // If any zone fails to insert, the exception skips setTransactionSuccessful, and
    // endTransaction rolls back the entire list.
    __db.beginTransaction();
    try {
      __insertionAdapterOfGeoZone.insert(zones);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<GeoZone> getAll(String appKey) {
    final String _sql = EventTask.version1("");
    // The query has one placeholder, so acquire is given 1, and the key is bound at position 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(MonitoringInfo.version1(""), 1);
    int _argIndex = 1;
    // A null key is still bound, as SQL NULL, so the placeholder is always set.
    if (appKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, appKey);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up once before the loop, and a missing column throws here rather than
      // producing wrong values.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, EventTask.version1(""));
      final int _cursorIndexOfAppKey = CursorUtil.getColumnIndexOrThrow(_cursor, MonitoringInfo.version1(""));
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, EventTask.version1(""));
      final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, MonitoringInfo.version1(""));
      final int _cursorIndexOfRadius1 = CursorUtil.getColumnIndexOrThrow(_cursor, EventTask.version1(""));
      final int _cursorIndexOfRadius2 = CursorUtil.getColumnIndexOrThrow(_cursor, MonitoringInfo.version1(""));
      // An empty result gives an empty list, not null.
      final List<GeoZone> _result = new ArrayList<GeoZone>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final GeoZone _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpAppKey;
        if (_cursor.isNull(_cursorIndexOfAppKey)) {
          _tmpAppKey = null;
        } else {
          _tmpAppKey = _cursor.getString(_cursorIndexOfAppKey);
        }
        // Coordinates and both radii are primitives in the GeoZone constructor, so they are read
        // without an isNull check.
        final double _tmpLat;
        _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
        final double _tmpLng;
        _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
        final int _tmpRadius1;
        _tmpRadius1 = _cursor.getInt(_cursorIndexOfRadius1);
        final int _tmpRadius2;
        _tmpRadius2 = _cursor.getInt(_cursorIndexOfRadius2);
        // The argument order must match the GeoZone constructor, and it matches the bind order in
        // ZoneInsertionAdapter.
        _item = new GeoZone(_tmpId,_tmpAppKey,_tmpLat,_tmpLng,_tmpRadius1,_tmpRadius2);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query in finally frees both even when mapping a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Released in finally after endTransaction, so the shared statement is returned even if the
    // delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  /**
   * No column needs a type converter, so the list is empty.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
