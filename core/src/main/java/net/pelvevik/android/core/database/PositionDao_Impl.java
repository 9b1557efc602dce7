/*
 * Implements PositionDao for Position rows in a Room database, with single inserts, a batch read,
 * a delete that matches a list of integer ids, and a row count. Writes run inside their own
 * transaction. Reads acquire a pooled query, walk a cursor and release both in a finally block.
 * Every method first rejects calls made from inside a suspending transaction. SQL text and column
 * names come from string helper calls rather than literals, so the bind order and column reads
 * below must agree with those texts.
 */
package net.pelvevik.android.core.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.pelvevik.android.core.Location;
import net.pelvevik.android.core.SqlStrings;
import net.pelvevik.android.core.internal.Position;
import net.pelvevik.android.core.modules.Surface;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PositionDao_Impl implements PositionDao {
  // Shared database that every method opens its transaction, statement or query against.
  private final RoomDatabase database;

  // Room adapter that compiles the insert statement from createQuery and fills it for each
  // Position through bind.
  private final EntityInsertionAdapter<Position> insertionAdapter;

  public PositionDao_Impl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<Position>(database) {
      @Override
      public String createQuery() {
        return SqlStrings.decode("");
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Position value) {
        // Parameter indexes start at 1 and follow the column order of the statement from
        // createQuery, so reordering these calls without changing that text would write values
        // into the wrong columns.
        stmt.bindLong(1, value.getSequenceNumber());
        stmt.bindLong(2, value.getTimestamp());
        stmt.bindDouble(3, value.getX());
        stmt.bindDouble(4, value.getY());
        // Surface id, floor and type may be null and are then written as SQL NULL; passing a null
        // floor straight to bindLong would throw on unboxing.
        if (value.getSurfaceId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSurfaceId());
        }
        stmt.bindLong(6, value.getPosition_quality());
        stmt.bindLong(7, value.getCalcTime());
        if (value.getFloor() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getFloor());
        }
        stmt.bindDouble(9, value.getLat());
        stmt.bindDouble(10, value.getLng());
        if (value.getType() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getType());
        }
        // The boolean is stored as an integer, 1 for true and 0 for false; getBatch reverses this
        // by treating any nonzero value as true.
        stmt.bindLong(12, value.getUtilise() ? 1L : 0L);
      }
    };
  }

  @Override
  public void insert(Position position) {
    // Throws if the caller is inside a suspending transaction, which this blocking path does not
    // support.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      insertionAdapter.insert(position);
      // Marking success before endTransaction commits the row; if insert throws, this step is
      // skipped and endTransaction rolls the write back.
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public List<Position> getBatch() {
    final String _sql = Surface.version1("");
    // Takes a query with zero bind arguments from Room's shared pool; the finally block must
    // release it so the pool can reuse it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(Location.version1(""), 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Each column index is looked up by name once, before the loop; getColumnIndexOrThrow throws
      // if the result lacks that column, so a schema mismatch fails here.
      final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, Surface.version1(""));
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, Location.version1(""));
      final int _cursorIndexOfX = CursorUtil.getColumnIndexOrThrow(_cursor, Surface.version1(""));
      final int _cursorIndexOfY = CursorUtil.getColumnIndexOrThrow(_cursor, Location.version1(""));
      final int _cursorIndexOfSurfaceId = CursorUtil.getColumnIndexOrThrow(_cursor, Surface.version1(""));
      final int _cursorIndexOfPositionQuality = CursorUtil.getColumnIndexOrThrow(_cursor, Location.version1(""));
      final int _cursorIndexOfCalcTime = CursorUtil.getColumnIndexOrThrow(_cursor, Surface.version1(""));
      final int _cursorIndexOfFloor = CursorUtil.getColumnIndexOrThrow(_cursor, Location.version1(""));
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, Surface.version1(""));
      final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, Location.version1(""));
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, Surface.version1(""));
      final int _cursorIndexOfUtilise = CursorUtil.getColumnIndexOrThrow(_cursor, Location.version1(""));
      // Sized to the row count, so an empty result gives an empty list and never null.
      final List<Position> _result = new ArrayList<Position>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Position _item;
        final int _tmpSequenceNumber;
        _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final double _tmpX;
        _tmpX = _cursor.getDouble(_cursorIndexOfX);
        final double _tmpY;
        _tmpY = _cursor.getDouble(_cursorIndexOfY);
        final String _tmpSurfaceId;
        if (_cursor.isNull(_cursorIndexOfSurfaceId)) {
          _tmpSurfaceId = null;
        } else {
          _tmpSurfaceId = _cursor.getString(_cursorIndexOfSurfaceId);
        }
        final int _tmpPosition_quality;
        _tmpPosition_quality = _cursor.getInt(_cursorIndexOfPositionQuality);
        final long _tmpCalcTime;
        _tmpCalcTime = _cursor.getLong(_cursorIndexOfCalcTime);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        // The constructor gets fixed zeros and a null for its trailing arguments; floor, lat, lng
        // and utilise are read next and applied through setters.
        _item = new Position(_tmpTimestamp,_tmpX,_tmpY,_tmpSurfaceId,_tmpPosition_quality,_tmpCalcTime,_tmpSequenceNumber,_tmpType,0,0,0,null,0);
        final Integer _tmpFloor;
        // A NULL floor stays null instead of being read as a number.
        if (_cursor.isNull(_cursorIndexOfFloor)) {
          _tmpFloor = null;
        } else {
          _tmpFloor = _cursor.getInt(_cursorIndexOfFloor);
        }
        _item.setFloor(_tmpFloor);
        final double _tmpLat;
        _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
        _item.setLat(_tmpLat);
        final double _tmpLng;
        _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
        _item.setLng(_tmpLng);
        final boolean _tmpUtilise;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfUtilise);
        _tmpUtilise = _tmp != 0;
        _item.setUtilise(_tmpUtilise);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even when reading throws, so the cursor is always closed and the pooled query
      // returned.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteItems(List<Integer> idList) {
    database.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append(Surface.version1(""));
    // The number of ids sets how many placeholders the statement gets; a null list fails here with
    // a NullPointerException.
    final int _inputSize = idList.size();
    // Adds one comma-separated placeholder per id; for ids [4, 7, 9] three are added and bound at
    // indexes 1, 2 and 3 below, while an empty list adds none.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(Location.version1(""));
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = database.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : idList) {
      // A null element is bound as SQL NULL instead of being unboxed.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // Only the delete itself runs inside the transaction; if it throws, success is never marked
    // and the change is rolled back.
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public int count() {
    final String _sql = Surface.version1("");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(Location.version1(""), 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _result;
      // The first column of the first row holds the count; if no row comes back, 0 is returned.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Tells Room that this DAO needs no type converters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
