/*
 * A Room data-access object that stores and reads a single-table Settings record. An insertion
 * adapter writes a Settings object by binding its 16 fields to numbered placeholders. A shared
 * statement deletes rows. get(key) reads the first matching row back into a new Settings. Booleans
 * travel as 1/0 integers, string lists pass through DatabaseConverters, and null fields stay SQL
 * NULL in both directions. Both writes run in their own transaction, and every pooled statement
 * and cursor is released in a finally block.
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

import java.util.Collections;
import java.util.List;

import net.pelvevik.android.core.Configuration;
import net.pelvevik.android.core.Credentials;
import net.pelvevik.android.core.ForegroundServiceConfig;
import net.pelvevik.android.core.Location;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.Settings;

public final class SettingsDao_Impl implements SettingsDao {
  /**
   * Database handle used by all three operations for transactions, statement compilation and
   * queries.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused for every insert; its placeholder order must match
   * the positions 1 to 16 used in bind.
   */
  private final EntityInsertionAdapter<Settings> __insertionAdapterOfSettings;

  /**
   * Pooled statement for deleteAll: it is acquired for each call and must be released afterwards
   * so later calls can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public SettingsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSettings = new EntityInsertionAdapter<Settings>(__db) {
      @Override
      public String createQuery() {
        // The insert SQL text is whatever Location.version1("") returns; it must expose exactly
        // the 16 placeholders that bind fills.
        return Location.version1("");
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Settings value) {
        if (value.getAppKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getAppKey());
        }
        final Integer _tmp;
        // Boolean fields are encoded as integers: true binds 1, false binds 0, and a null Boolean
        // binds NULL rather than defaulting to false.
        _tmp = value.getDebugEnabled() == null ? null : (value.getDebugEnabled() ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        final String _tmp_1;
        // The list is turned into one string by DatabaseConverters.fromArrayList, and a null
        // result from the converter is stored as NULL; get reverses this with fromString.
        _tmp_1 = DatabaseConverters.fromArrayList(value.getDebugDeviceIdList());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_1);
        }
        // Integer fields are widened to long for binding, and a null field keeps the column NULL.
        if (value.getPollingFrequency() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getPollingFrequency());
        }
        final Integer _tmp_2;
        _tmp_2 = value.getActive() == null ? null : (value.getActive() ? 1 : 0);
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = DatabaseConverters.fromArrayList(value.getBeaconUUIDs());
        if (_tmp_3 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_3);
        }
        final String _tmp_4;
        _tmp_4 = DatabaseConverters.fromArrayList(value.getBeaconNIDs());
        if (_tmp_4 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_4);
        }
        final Integer _tmp_5;
        _tmp_5 = value.getSendRawData() == null ? null : (value.getSendRawData() ? 1 : 0);
        if (_tmp_5 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_5);
        }
        final Integer _tmp_6;
        _tmp_6 = value.getSendPositionData() == null ? null : (value.getSendPositionData() ? 1 : 0);
        if (_tmp_6 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_6);
        }
        final Integer _tmp_7;
        _tmp_7 = value.getSendBeaconBatteryLevel() == null ? null : (value.getSendBeaconBatteryLevel() ? 1 : 0);
        if (_tmp_7 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp_7);
        }
        if (value.getStartingTx() == null) {
          stmt.bindNull(11);
        } else {
          // The only floating-point field, bound with bindDouble and read back with getDouble in
          // get.
          stmt.bindDouble(11, value.getStartingTx());
        }
        final Integer _tmp_8;
        _tmp_8 = value.getGeoEnabled() == null ? null : (value.getGeoEnabled() ? 1 : 0);
        if (_tmp_8 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, _tmp_8);
        }
        if (value.getGeoMediumFrequency() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getGeoMediumFrequency());
        }
        if (value.getGeoHighFrequency() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getGeoHighFrequency());
        }
        if (value.getMinBeaconCount() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getMinBeaconCount());
        }
        if (value.getMinObsCount() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, value.getMinObsCount());
        }
      }
    };
    // Compiled lazily through SharedSQLiteStatement, so the statement text is produced when the
    // statement is first acquired.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        Beacon.version1("");
        // The delete statement's SQL is the value returned by Configuration.version1("").
        return Configuration.version1("");
      }
    };
  }

  /**
   * Reports no converter classes for Room to supply, because DatabaseConverters is called
   * statically in this class.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final Settings setting) {
    // Room's guard that fails fast if this blocking call runs on a thread that holds a suspending
    // transaction.
    __db.assertNotSuspendingTransaction();
    // The transaction makes the insert atomic; if insert throws, setTransactionSuccessful is
    // skipped and endTransaction rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSettings.insert(setting);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction begins and is released only after
    // endTransaction. This returns the shared statement to the pool even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The affected-row count returned here is discarded, so callers cannot tell whether any rows
      // existed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public Settings get(final String key) {
    Credentials.version1("");
    // The query text comes from ForegroundServiceConfig.version1(""); RoomSQLiteQuery.acquire
    // below reserves one argument slot for it.
    final String _sql = ForegroundServiceConfig.version1("");
    // Pooled query object; it is released in the finally block at the end so it can be reused.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null key is bound as SQL NULL instead of a string.
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    __db.assertNotSuspendingTransaction();
    // False means the cursor is not copied into memory, and null means there is no cancellation
    // signal. The cursor must therefore be closed in the finally block.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Every column index is resolved by name before any row is read. getColumnIndexOrThrow
      // throws IllegalArgumentException if a name is absent from the result, and the finally block
      // still closes the cursor.
      final int _cursorIndexOfAppKey = CursorUtil.getColumnIndexOrThrow(_cursor, Credentials.version1(""));
      final int _cursorIndexOfDebugEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, ForegroundServiceConfig.version1(""));
      final int _cursorIndexOfDebugDeviceIdList = CursorUtil.getColumnIndexOrThrow(_cursor, Credentials.version1(""));
      final int _cursorIndexOfPollingFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, ForegroundServiceConfig.version1(""));
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, Credentials.version1(""));
      final int _cursorIndexOfBeaconUUIDs = CursorUtil.getColumnIndexOrThrow(_cursor, ForegroundServiceConfig.version1(""));
      final int _cursorIndexOfBeaconNIDs = CursorUtil.getColumnIndexOrThrow(_cursor, Credentials.version1(""));
      final int _cursorIndexOfSendRawData = CursorUtil.getColumnIndexOrThrow(_cursor, ForegroundServiceConfig.version1(""));
      final int _cursorIndexOfSendRawPositionData = CursorUtil.getColumnIndexOrThrow(_cursor, Credentials.version1(""));
      final int _cursorIndexOfSendRawBeaconData = CursorUtil.getColumnIndexOrThrow(_cursor, ForegroundServiceConfig.version1(""));
      final int _cursorIndexOfStartingTx = CursorUtil.getColumnIndexOrThrow(_cursor, Credentials.version1(""));
      final int _cursorIndexOfGeoEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, ForegroundServiceConfig.version1(""));
      final int _cursorIndexOfGeoMedFreq = CursorUtil.getColumnIndexOrThrow(_cursor, Credentials.version1(""));
      final int _cursorIndexOfGeoHighFreq = CursorUtil.getColumnIndexOrThrow(_cursor, ForegroundServiceConfig.version1(""));
      final int _cursorIndexOfMinBeaconCount = CursorUtil.getColumnIndexOrThrow(_cursor, Credentials.version1(""));
      final int _cursorIndexOfMinObsCount = CursorUtil.getColumnIndexOrThrow(_cursor, ForegroundServiceConfig.version1(""));
      final Settings _result;
      // Only the first row is read; an empty result returns null, and any further rows are
      // ignored.
      if(_cursor.moveToFirst()) {
        final String _tmpAppKey;
        if (_cursor.isNull(_cursorIndexOfAppKey)) {
          _tmpAppKey = null;
        } else {
          _tmpAppKey = _cursor.getString(_cursorIndexOfAppKey);
        }
        final Boolean _tmpDebugEnabled;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfDebugEnabled)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfDebugEnabled);
        }
        // Any nonzero integer reads as true: for example 1 or 2 gives true, 0 gives false, and
        // NULL gives null.
        _tmpDebugEnabled = _tmp == null ? null : _tmp != 0;
        final List<String> _tmpDebugDeviceIdList;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfDebugDeviceIdList)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfDebugDeviceIdList);
        }
        // The stored string is turned back into a list by DatabaseConverters.fromString, which
        // receives null when the column is NULL.
        _tmpDebugDeviceIdList = DatabaseConverters.fromString(_tmp_1);
        final Integer _tmpPollingFrequency;
        if (_cursor.isNull(_cursorIndexOfPollingFrequency)) {
          _tmpPollingFrequency = null;
        } else {
          // Integer columns are read with getInt and boxed, so NULL stays distinct from 0.
          _tmpPollingFrequency = _cursor.getInt(_cursorIndexOfPollingFrequency);
        }
        final Boolean _tmpActive;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfActive)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfActive);
        }
        _tmpActive = _tmp_2 == null ? null : _tmp_2 != 0;
        final List<String> _tmpBeaconUUIDs;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfBeaconUUIDs)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfBeaconUUIDs);
        }
        _tmpBeaconUUIDs = DatabaseConverters.fromString(_tmp_3);
        final List<String> _tmpBeaconNIDs;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfBeaconNIDs)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfBeaconNIDs);
        }
        _tmpBeaconNIDs = DatabaseConverters.fromString(_tmp_4);
        final Boolean _tmpSendRawData;
        final Integer _tmp_5;
        if (_cursor.isNull(_cursorIndexOfSendRawData)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getInt(_cursorIndexOfSendRawData);
        }
        _tmpSendRawData = _tmp_5 == null ? null : _tmp_5 != 0;
        final Boolean _tmpSendRawPositionData;
        final Integer _tmp_6;
        if (_cursor.isNull(_cursorIndexOfSendRawPositionData)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getInt(_cursorIndexOfSendRawPositionData);
        }
        // This value is passed to the ninth Settings constructor argument, the slot the insert
        // fills from getSendPositionData.
        _tmpSendRawPositionData = _tmp_6 == null ? null : _tmp_6 != 0;
        final Boolean _tmpSendRawBeaconData;
        final Integer _tmp_7;
        if (_cursor.isNull(_cursorIndexOfSendRawBeaconData)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getInt(_cursorIndexOfSendRawBeaconData);
        }
        // This value is passed to the tenth constructor argument, which the insert fills from
        // getSendBeaconBatteryLevel.
        _tmpSendRawBeaconData = _tmp_7 == null ? null : _tmp_7 != 0;
        final Double _tmpStartingTx;
        if (_cursor.isNull(_cursorIndexOfStartingTx)) {
          _tmpStartingTx = null;
        } else {
          _tmpStartingTx = _cursor.getDouble(_cursorIndexOfStartingTx);
        }
        final Boolean _tmpGeoEnabled;
        final Integer _tmp_8;
        if (_cursor.isNull(_cursorIndexOfGeoEnabled)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getInt(_cursorIndexOfGeoEnabled);
        }
        _tmpGeoEnabled = _tmp_8 == null ? null : _tmp_8 != 0;
        final Integer _tmpGeoMedFreq;
        if (_cursor.isNull(_cursorIndexOfGeoMedFreq)) {
          _tmpGeoMedFreq = null;
        } else {
          _tmpGeoMedFreq = _cursor.getInt(_cursorIndexOfGeoMedFreq);
        }
        final Integer _tmpGeoHighFreq;
        if (_cursor.isNull(_cursorIndexOfGeoHighFreq)) {
          _tmpGeoHighFreq = null;
        } else {
          _tmpGeoHighFreq = _cursor.getInt(_cursorIndexOfGeoHighFreq);
        }
        final Integer _tmpMinBeaconCount;
        if (_cursor.isNull(_cursorIndexOfMinBeaconCount)) {
          _tmpMinBeaconCount = null;
        } else {
          _tmpMinBeaconCount = _cursor.getInt(_cursorIndexOfMinBeaconCount);
        }
        final Integer _tmpMinObsCount;
        if (_cursor.isNull(_cursorIndexOfMinObsCount)) {
          _tmpMinObsCount = null;
        } else {
          _tmpMinObsCount = _cursor.getInt(_cursorIndexOfMinObsCount);
        }
        // Arguments are positional and must follow the Settings constructor order, which matches
        // the 16 positions that bind writes.
        _result = new Settings(_tmpAppKey,_tmpDebugEnabled,_tmpDebugDeviceIdList,_tmpPollingFrequency,_tmpActive,_tmpBeaconUUIDs,_tmpBeaconNIDs,_tmpSendRawData,_tmpSendRawPositionData,_tmpSendRawBeaconData,_tmpStartingTx,_tmpGeoEnabled,_tmpGeoMedFreq,_tmpGeoHighFreq,_tmpMinBeaconCount,_tmpMinObsCount);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query is released here even when an index lookup or a
      // read throws.
      _cursor.close();
      _statement.release();
    }
  }
}
