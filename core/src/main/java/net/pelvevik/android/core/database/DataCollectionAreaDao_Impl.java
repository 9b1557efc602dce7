/*
 * Implements the area queries over a Room database, turning DataCollectionArea objects into
 * statement parameters and cursor rows back into objects. insertAll and deleteAll each run inside
 * a transaction that is marked successful only after their statement completes, so an exception
 * leaves nothing committed. The insert adapter and the delete statement are built once in the
 * constructor and reused on every call. getAll binds the app key, finds each column by name once,
 * then builds one object per row.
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

import net.pelvevik.android.core.DataCollectionArea;
import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.events.EventTask;
import net.pelvevik.android.core.modules.BeaconLastSeen;

public final class DataCollectionAreaDao_Impl implements DataCollectionAreaDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<DataCollectionArea> insertionAdapter;

  private final SharedSQLiteStatement deleteAllStatement;

  public DataCollectionAreaDao_Impl(RoomDatabase database) {
    this.database = database;
    // The statement text comes from BeaconLastSeen.version1, and its placeholders must take
    // positional values in the order uuid, signature, latitude, longitude, radius.
    this.insertionAdapter = new EntityInsertionAdapter<DataCollectionArea>(database) {
      @Override
      public String createQuery() {
        return BeaconLastSeen.version1("");
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DataCollectionArea value) {
        // Absent strings go through bindNull instead of being passed to bindString.
        if (value.getUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUuid());
        }
        if (value.getSignature() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSignature());
        }
        // Latitude, longitude and radius are primitives, so they need no null check.
        stmt.bindDouble(3, value.getLatitude());
        stmt.bindDouble(4, value.getLongitude());
        stmt.bindLong(5, value.getRadius());
      }
    };
    // Holds one compiled delete statement that later deleteAll calls can reuse.
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        EventTask.version1("");
        return TimeHandler.version1("");
      }
    };
  }

  @Override
  public void insertAll(List<DataCollectionArea> dataCollectionAreas) {
    // Throws if a suspending transaction is already open.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // The whole list is written in one transaction, so if any row fails, none of the batch is
      // committed.
      insertionAdapter.insert(dataCollectionAreas);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    database.assertNotSuspendingTransaction();
    // The statement is taken before the transaction and handed back in finally, so it returns to
    // the shared holder even when execution throws.
    final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteAllStatement.release(_stmt);
    }
  }

  @Override
  public List<DataCollectionArea> getAll(String appKey) {
    DatabaseConverters.version1("");
    final String _sql = TimeHandler.version1("");
    // The query carries one argument, at slot 1, for the app key.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null app key is bound as NULL rather than passed to bindString.
    if (appKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, appKey);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Each column index is resolved by name once, before the loop; a missing column throws
      // instead of reading the wrong field.
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, DatabaseConverters.version1(""));
      final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, TimeHandler.version1(""));
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, DatabaseConverters.version1(""));
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, TimeHandler.version1(""));
      final int _cursorIndexOfRadius = CursorUtil.getColumnIndexOrThrow(_cursor, DatabaseConverters.version1(""));
      // Presized to the row count; no rows yields an empty list, not null.
      final List<DataCollectionArea> _result = new ArrayList<DataCollectionArea>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DataCollectionArea _item;
        final String _tmpUuid;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _tmpUuid = null;
        } else {
          _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        }
        final String _tmpSignature;
        if (_cursor.isNull(_cursorIndexOfSignature)) {
          _tmpSignature = null;
        } else {
          _tmpSignature = _cursor.getString(_cursorIndexOfSignature);
        }
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final int _tmpRadius;
        _tmpRadius = _cursor.getInt(_cursorIndexOfRadius);
        // Argument order must match the DataCollectionArea constructor: uuid, signature, latitude,
        // longitude, radius.
        _item = new DataCollectionArea(_tmpUuid,_tmpSignature,_tmpLatitude,_tmpLongitude,_tmpRadius);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Both cursor and query are freed here, even when a lookup or row read throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * No type converters are required because every column maps to a String, double or int.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
