/*
 * Implements the four StepDao operations for Step rows on a Room database: inserting one step,
 * reading a batch, deleting rows that match a list of integer ids, and counting rows. Inserts and
 * deletes each run in their own transaction. Reads acquire a pooled query and release it together
 * with the cursor in a finally block. Every method first rejects calls from inside a suspending
 * transaction. SQL text and column names come from string helper calls, and the bind order and
 * column reads must agree with them.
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
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.Step;

@SuppressWarnings("unchecked")
public final class StepDao_Impl implements StepDao {
  /**
   * Shared database that every statement and query below runs against.
   */
  private final RoomDatabase database;

  /**
   * Compiles the insert statement once and fills it for each Step through bind.
   */
  private final EntityInsertionAdapter<Step> insertionAdapter;

  public StepDao_Impl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<Step>(database) {
      @Override
      public String createQuery() {
        return SqlStrings.decode("");
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Step value) {
        // Parameter indexes start at 1 and must follow the column order of the statement from
        // createQuery.
        stmt.bindLong(1, value.getSequenceNumber());
        stmt.bindLong(2, value.getObservationTimestamp());
        stmt.bindLong(3, value.getProcessTimestamp());
        // Heading is a nullable Double, so a missing heading is stored as SQL NULL rather than
        // unboxed, which would throw.
        if (value.getHeading() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindDouble(4, value.getHeading());
        }
      }
    };
  }

  @Override
  public void insert(Step step) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // If insert throws, success is not marked and endTransaction rolls the row back.
      insertionAdapter.insert(step);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public List<Step> getBatch() {
    final String _sql = Beacon.version1("");
    // Pooled query with zero bind arguments, released again in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(Location.version1(""), 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Columns are looked up by name before the loop, and a missing column throws here.
      final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, Beacon.version1(""));
      final int _cursorIndexOfObservationTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, Location.version1(""));
      final int _cursorIndexOfProcessTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, Beacon.version1(""));
      final int _cursorIndexOfHeading = CursorUtil.getColumnIndexOrThrow(_cursor, Location.version1(""));
      final List<Step> _result = new ArrayList<Step>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Step _item;
        final int _tmpSequenceNumber;
        _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
        final long _tmpObservationTimestamp;
        _tmpObservationTimestamp = _cursor.getLong(_cursorIndexOfObservationTimestamp);
        final long _tmpProcessTimestamp;
        _tmpProcessTimestamp = _cursor.getLong(_cursorIndexOfProcessTimestamp);
        final Double _tmpHeading;
        // A NULL heading comes back as null, keeping "no heading" distinct from 0.0.
        if (_cursor.isNull(_cursorIndexOfHeading)) {
          _tmpHeading = null;
        } else {
          _tmpHeading = _cursor.getDouble(_cursorIndexOfHeading);
        }
        // Unlike Position, every field of a Step is set through its constructor.
        _item = new Step(_tmpObservationTimestamp,_tmpProcessTimestamp,_tmpHeading,_tmpSequenceNumber);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteItems(List<Integer> idList) {
    database.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append(Beacon.version1(""));
    final int _inputSize = idList.size();
    // One placeholder per id: two ids give two placeholders, bound at indexes 1 and 2.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(Location.version1(""));
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = database.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : idList) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // All ids are bound before the transaction opens, so only the delete runs inside it.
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
    final String _sql = Beacon.version1("");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(Location.version1(""), 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _result;
      // Returns the first column of the first row, or 0 when the query yields no row.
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

  /**
   * Tells Room that this DAO needs no type converters.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
