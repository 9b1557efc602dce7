/*
 * Stores and reads Beacon rows for the Room database. An insert adapter writes whole lists inside
 * one transaction, and a pooled query reads the rows for one app key back into Beacon objects. A
 * shared DELETE empties the table. Beacon types are saved by enum name and restored with valueOf.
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
import java.util.List;

import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BeaconType;

public final class BeaconDao_Impl implements BeaconDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Beacon> __insertionAdapterOfBeacon;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public BeaconDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBeacon = new EntityInsertionAdapter<Beacon>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes rfid the identity: inserting a beacon whose rfid already exists
        // overwrites that row instead of failing on the primary key.
        return "INSERT OR REPLACE INTO `Beacon` (`rfid`,`appKey`,`surfaceId`,`beaconType`,`encryptedString`,`preEncryptedValueLength`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Beacon value) {
        // Bound without a null check because the rfid column is NOT NULL.
        stmt.bindString(1, value.getRfid());
        bindNullable(stmt, 2, value.getAppKey());
        bindNullable(stmt, 3, value.getSurfaceId());
        // Stores the constant's name, so rows saved under a BeaconType name that is later renamed
        // are rejected by valueOf in getAll.
        bindNullable(stmt, 4, value.getBeaconType() == null ? null : value.getBeaconType().name());
        bindNullable(stmt, 5, value.getEncryptedString());
        stmt.bindLong(6, value.getPreEncryptedValueLength());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Beacon`";
      }
    };
  }

  /**
   * Binds SQL NULL for a null string, and the string itself otherwise, at the given 1-based
   * parameter index.
   */
  private static void bindNullable(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  @Override
  public void insertAll(List<Beacon> beacons) {
    // The whole list goes in one transaction. If any row fails, endTransaction runs without
    // setTransactionSuccessful and rolls back every row of the call.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfBeacon.insert(beacons);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Beacon> getAll(String appKey) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM `Beacon` WHERE `appKey` = ?", 1);
    // A null app key binds NULL, and appKey = NULL is never true in SQL, so a null argument
    // returns an empty list even if rows with a null appKey exist.
    if (appKey == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, appKey);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRfid = CursorUtil.getColumnIndexOrThrow(_cursor, "rfid");
      final int _cursorIndexOfAppKey = CursorUtil.getColumnIndexOrThrow(_cursor, "appKey");
      final int _cursorIndexOfSurfaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceId");
      final int _cursorIndexOfBeaconType = CursorUtil.getColumnIndexOrThrow(_cursor, "beaconType");
      final int _cursorIndexOfEncryptedString = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedString");
      final int _cursorIndexOfPreEncryptedValueLength = CursorUtil.getColumnIndexOrThrow(_cursor, "preEncryptedValueLength");
      final List<Beacon> _result = new ArrayList<Beacon>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _tmpBeaconType = _cursor.isNull(_cursorIndexOfBeaconType) ? null : _cursor.getString(_cursorIndexOfBeaconType);
        // The Beacon constructor takes rfid, surfaceId, encryptedString, preEncryptedValueLength,
        // appKey and beaconType, an order that differs from the table's column order.
        _result.add(new Beacon(_cursor.getString(_cursorIndexOfRfid),
            _cursor.isNull(_cursorIndexOfSurfaceId) ? null : _cursor.getString(_cursorIndexOfSurfaceId),
            _cursor.isNull(_cursorIndexOfEncryptedString) ? null : _cursor.getString(_cursorIndexOfEncryptedString),
            _cursor.getInt(_cursorIndexOfPreEncryptedValueLength),
            _cursor.isNull(_cursorIndexOfAppKey) ? null : _cursor.getString(_cursorIndexOfAppKey),
            _tmpBeaconType == null ? null : BeaconType.valueOf(_tmpBeaconType)));
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released in every case, including when valueOf
      // throws on an unknown type name.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released after it ends, so it
    // goes back for reuse even if the delete fails.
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
}
