/*
 * Stores, reads and clears Surface rows in a Room database, with every operation running against
 * the RoomDatabase held in __db. insertAll hands the whole list to a SurfaceInsertionAdapter
 * inside one transaction. getAll binds a single key argument to a query and turns each cursor row
 * into a Surface. deleteAll runs a shared statement whose SQL removes every row of the Surface
 * table, inside its own transaction. Each operation first calls assertNotSuspendingTransaction, so
 * none may be called while a suspending transaction is open.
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

import net.pelvevik.android.core.modules.BeaconBatteryLevel;
import net.pelvevik.android.core.modules.Surface;

@SuppressWarnings("unchecked")
public final class SurfaceDao_Impl implements SurfaceDao {
  private final RoomDatabase __db;

  /**
   * Built once per DAO and reused on every insertAll call; it owns the insert SQL and the mapping
   * of Surface fields to sixteen bind positions.
   */
  private final EntityInsertionAdapter<Surface> __insertionAdapterOfSurface;

  /**
   * Shared so that deleteAll reuses one compiled statement across calls; each acquire must be
   * paired with a release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public SurfaceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSurface = new SurfaceInsertionAdapter(this, __db);
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Surface`";
      }
    };
  }

  @Override
  public void insertAll(List<Surface> surfaces) {
    __db.assertNotSuspendingTransaction();
    // The whole batch runs in one transaction, and endTransaction in the finally block commits
    // only if setTransactionSuccessful was reached. For example, if the second of three surfaces
    // fails to insert, the exception skips that call, and none of the three are stored.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSurface.insert(surfaces);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Surface> getAll(String appKey) {
    final String _sql = AppDatabaseWrapper.version1("");
    // The query takes exactly one argument, which is why acquire is given 1 and only position 1 is
    // bound below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(BeaconBatteryLevel.version1(""), 1);
    int _argIndex = 1;
    // A null key is bound as SQL NULL rather than left unbound, so position 1 is always filled
    // before the query runs.
    if (appKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, appKey);
    }
    __db.assertNotSuspendingTransaction();
    // Passing false makes the cursor be used as returned rather than copied into memory, and null
    // means no cancellation signal is supplied.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // All column positions are resolved once before the loop. getColumnIndexOrThrow throws if
      // the result has no such column, so a mismatch between the query and the entity fails here
      // rather than reading the wrong values.
      final int _cursorIndexOfSurfaceId = CursorUtil.getColumnIndexOrThrow(_cursor, AppDatabaseWrapper.version1(""));
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconBatteryLevel.version1(""));
      final int _cursorIndexOfOriginLat = CursorUtil.getColumnIndexOrThrow(_cursor, AppDatabaseWrapper.version1(""));
      final int _cursorIndexOfOriginLng = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconBatteryLevel.version1(""));
      final int _cursorIndexOfAppKey = CursorUtil.getColumnIndexOrThrow(_cursor, AppDatabaseWrapper.version1(""));
      final int _cursorIndexOfFloor = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconBatteryLevel.version1(""));
      final int _cursorIndexOfGeoConversion = CursorUtil.getColumnIndexOrThrow(_cursor, AppDatabaseWrapper.version1(""));
      final int _cursorIndexOfXCorrectionScale = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconBatteryLevel.version1(""));
      final int _cursorIndexOfYCorrectionScale = CursorUtil.getColumnIndexOrThrow(_cursor, AppDatabaseWrapper.version1(""));
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconBatteryLevel.version1(""));
      final int _cursorIndexOfVersions = CursorUtil.getColumnIndexOrThrow(_cursor, AppDatabaseWrapper.version1(""));
      final int _cursorIndexOfZoom = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconBatteryLevel.version1(""));
      final int _cursorIndexOfMaxX = CursorUtil.getColumnIndexOrThrow(_cursor, AppDatabaseWrapper.version1(""));
      final int _cursorIndexOfMinY = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconBatteryLevel.version1(""));
      final int _cursorIndexOfXScalingFactor = CursorUtil.getColumnIndexOrThrow(_cursor, AppDatabaseWrapper.version1(""));
      final int _cursorIndexOfYScalingFactor = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconBatteryLevel.version1(""));
      // The list is sized to the row count. A query matching nothing returns an empty list, never
      // null.
      final List<Surface> _result = new ArrayList<Surface>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Surface _item;
        final String _tmpSurfaceId;
        // Text and boxed-number columns are checked with isNull, so SQL NULL becomes Java null
        // rather than an empty string or zero.
        if (_cursor.isNull(_cursorIndexOfSurfaceId)) {
          _tmpSurfaceId = null;
        } else {
          _tmpSurfaceId = _cursor.getString(_cursorIndexOfSurfaceId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        // Read with no isNull check, because the Surface constructor takes a primitive double for
        // both coordinates.
        final double _tmpOriginLat;
        _tmpOriginLat = _cursor.getDouble(_cursorIndexOfOriginLat);
        final double _tmpOriginLng;
        _tmpOriginLng = _cursor.getDouble(_cursorIndexOfOriginLng);
        final String _tmpAppKey;
        if (_cursor.isNull(_cursorIndexOfAppKey)) {
          _tmpAppKey = null;
        } else {
          _tmpAppKey = _cursor.getString(_cursorIndexOfAppKey);
        }
        final Integer _tmpFloor;
        if (_cursor.isNull(_cursorIndexOfFloor)) {
          _tmpFloor = null;
        } else {
          _tmpFloor = _cursor.getInt(_cursorIndexOfFloor);
        }
        final boolean _tmpGeoConversion;
        final int _tmp;
        // The boolean is stored as an integer, and any non-zero value reads as true: 1 gives true
        // and 0 gives false.
        _tmp = _cursor.getInt(_cursorIndexOfGeoConversion);
        _tmpGeoConversion = _tmp != 0;
        final Double _tmpXCorrectionScale;
        if (_cursor.isNull(_cursorIndexOfXCorrectionScale)) {
          _tmpXCorrectionScale = null;
        } else {
          _tmpXCorrectionScale = _cursor.getDouble(_cursorIndexOfXCorrectionScale);
        }
        final Double _tmpYCorrectionScale;
        if (_cursor.isNull(_cursorIndexOfYCorrectionScale)) {
          _tmpYCorrectionScale = null;
        } else {
          _tmpYCorrectionScale = _cursor.getDouble(_cursorIndexOfYCorrectionScale);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final Integer _tmpVersions;
        if (_cursor.isNull(_cursorIndexOfVersions)) {
          _tmpVersions = null;
        } else {
          _tmpVersions = _cursor.getInt(_cursorIndexOfVersions);
        }
        final Integer _tmpZoom;
        if (_cursor.isNull(_cursorIndexOfZoom)) {
          _tmpZoom = null;
        } else {
          _tmpZoom = _cursor.getInt(_cursorIndexOfZoom);
        }
        final Double _tmpMaxX;
        if (_cursor.isNull(_cursorIndexOfMaxX)) {
          _tmpMaxX = null;
        } else {
          _tmpMaxX = _cursor.getDouble(_cursorIndexOfMaxX);
        }
        final Double _tmpMinY;
        if (_cursor.isNull(_cursorIndexOfMinY)) {
          _tmpMinY = null;
        } else {
          _tmpMinY = _cursor.getDouble(_cursorIndexOfMinY);
        }
        final Double _tmpXScalingFactor;
        if (_cursor.isNull(_cursorIndexOfXScalingFactor)) {
          _tmpXScalingFactor = null;
        } else {
          _tmpXScalingFactor = _cursor.getDouble(_cursorIndexOfXScalingFactor);
        }
        final Double _tmpYScalingFactor;
        if (_cursor.isNull(_cursorIndexOfYScalingFactor)) {
          _tmpYScalingFactor = null;
        } else {
          _tmpYScalingFactor = _cursor.getDouble(_cursorIndexOfYScalingFactor);
        }
        // The argument order here must match the Surface constructor, and it is the same order
        // SurfaceInsertionAdapter uses for bind positions 1 to 16.
        _item = new Surface(_tmpSurfaceId,_tmpName,_tmpOriginLat,_tmpOriginLng,_tmpAppKey,_tmpFloor,_tmpGeoConversion,_tmpXCorrectionScale,_tmpYCorrectionScale,_tmpType,_tmpVersions,_tmpZoom,_tmpMaxX,_tmpMinY,_tmpXScalingFactor,_tmpYScalingFactor);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even if mapping a row throws, so the cursor is always closed and the query is handed
      // back to Room's pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction starts and released in the finally block
    // after it ends, so it goes back to the shared slot whether or not the delete succeeds.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Every column maps straight to a cursor or bind type, so this DAO declares no type converters.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
