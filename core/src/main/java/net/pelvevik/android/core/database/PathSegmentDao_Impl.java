/*
 * Stores and reads path segments for the Room database, each with an app key, surface, optional
 * floor and four coordinates. Lists are inserted in one transaction. Rows for an app key are read
 * back into PathSegment objects with their ids, and a shared DELETE empties the table.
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

import net.pelvevik.android.core.modules.PathSegment;

public final class PathSegmentDao_Impl implements PathSegmentDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PathSegment> __insertionAdapterOfPathSegment;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public PathSegmentDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPathSegment = new EntityInsertionAdapter<PathSegment>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so AUTOINCREMENT assigns a fresh id; any other
        // id goes through OR REPLACE. Two segments with id 0 yield two new rows, while a segment
        // with id 5 overwrites row 5.
        return "INSERT OR REPLACE INTO `PathSegment` (`id`,`appKey`,`surfaceId`,`floor`,`x1`,`y1`,`x2`,`y2`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PathSegment value) {
        // An id of 0 is what marks a segment as new here, through the nullif in the query.
        stmt.bindLong(1, value.getId());
        if (value.getAppKey() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAppKey());
        }
        if (value.getSurfaceId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSurfaceId());
        }
        if (value.getFloor() == null) {
          stmt.bindNull(4);
        } else {
          // Unboxes the floor only after the null check, since unboxing a null Integer would
          // throw.
          stmt.bindLong(4, value.getFloor());
        }
        stmt.bindDouble(5, value.getX1());
        stmt.bindDouble(6, value.getY1());
        stmt.bindDouble(7, value.getX2());
        stmt.bindDouble(8, value.getY2());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `PathSegment`";
      }
    };
  }

  @Override
  public void insertAll(List<PathSegment> pathSegments) {
    // The whole list is committed or rolled back together; the assertion rejects calls made inside
    // a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPathSegment.insert(pathSegments);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<PathSegment> getAll(String appKey) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM `PathSegment` WHERE `appKey` = ?", 1);
    // As in BeaconDao_Impl, a null app key matches no rows, because appKey = NULL is never true in
    // SQL.
    if (appKey == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, appKey);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAppKey = CursorUtil.getColumnIndexOrThrow(_cursor, "appKey");
      final int _cursorIndexOfSurfaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceId");
      final int _cursorIndexOfFloor = CursorUtil.getColumnIndexOrThrow(_cursor, "floor");
      final int _cursorIndexOfX1 = CursorUtil.getColumnIndexOrThrow(_cursor, "x1");
      final int _cursorIndexOfY1 = CursorUtil.getColumnIndexOrThrow(_cursor, "y1");
      final int _cursorIndexOfX2 = CursorUtil.getColumnIndexOrThrow(_cursor, "x2");
      final int _cursorIndexOfY2 = CursorUtil.getColumnIndexOrThrow(_cursor, "y2");
      final List<PathSegment> _result = new ArrayList<PathSegment>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // The floor comes back as null when the column is NULL, keeping the distinction the insert
        // made; the coordinates are NOT NULL and are read directly.
        final PathSegment _item = new PathSegment(
            _cursor.isNull(_cursorIndexOfAppKey) ? null : _cursor.getString(_cursorIndexOfAppKey),
            _cursor.isNull(_cursorIndexOfSurfaceId) ? null : _cursor.getString(_cursorIndexOfSurfaceId),
            _cursor.isNull(_cursorIndexOfFloor) ? null : _cursor.getInt(_cursorIndexOfFloor),
            _cursor.getDouble(_cursorIndexOfX1),
            _cursor.getDouble(_cursorIndexOfY1),
            _cursor.getDouble(_cursorIndexOfX2),
            _cursor.getDouble(_cursorIndexOfY2));
        // The constructor does not take the id, so it is set afterwards from the row. A later
        // insertAll of the same object then replaces that row instead of adding a new one.
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closed and released whether or not reading the rows throws, which returns the query to
      // Room's pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired outside the transaction and released only after endTransaction, so the next
    // deleteAll can reuse the statement.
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
