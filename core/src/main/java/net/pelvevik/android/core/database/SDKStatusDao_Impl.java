/*
 * Stores, clears and loads SDKStatus rows through Room. The constructor builds two reusable
 * pieces: an insertion adapter that binds fifteen SDKStatus fields by position, and a shared
 * delete statement. insert and deleteAll run these pieces inside a transaction. get runs a
 * one-argument query and maps the first row back into an SDKStatus. Sets and booleans are kept as
 * text: DatabaseConverters turns them into strings on the way in, and its fromStringToSet and
 * toBoolean reverse that on the way out.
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
import java.util.Set;

import net.pelvevik.android.core.SqlStrings;
import net.pelvevik.android.core.internal.SDKStatus;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;
import net.pelvevik.android.core.modules.BeaconLastSeen;
import net.pelvevik.android.core.modules.Surface;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SDKStatusDao_Impl implements SDKStatusDao {
  // The database is shared by every statement here, and each public method first asserts that it
  // is not inside a suspending transaction.
  private final RoomDatabase database;

  // Built once in the constructor and reused for every insert call.
  private final EntityInsertionAdapter<SDKStatus> insertionAdapter;

  // A SharedSQLiteStatement keeps one compiled delete for reuse, so each acquire must be paired
  // with a release.
  private final SharedSQLiteStatement deleteStatement;

  public SDKStatusDao_Impl(RoomDatabase database) {
    this.database = database;
    // The SQL comes from createQuery, and bind fills its placeholders by position, so placeholder
    // order in that SQL must match indices 1 to 15 below.
    this.insertionAdapter = new EntityInsertionAdapter<SDKStatus>(database) {
      @Override
      public String createQuery() {
        return BeaconLastSeen.version1("");
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SDKStatus value) {
        // Each nullable string is bound as SQL NULL rather than skipped, so every index from 1 to
        // 15 is always bound.
        if (value.getDeviceId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDeviceId());
        }
        if (value.getDeviceModel() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDeviceModel());
        }
        if (value.getDeviceOs() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDeviceOs());
        }
        if (value.getOsVersion() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getOsVersion());
        }
        if (value.getSdkVersion() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSdkVersion());
        }
        // Bound with no null check and read back in get with getInt, so it must fit in an int to
        // survive a round trip.
        stmt.bindLong(6, value.getBuildVersion());
        if (value.getMode() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getMode());
        }
        // Each set is flattened to a single string by the converter; if the converter returns
        // null, the column gets NULL.
        final String _tmp_1 = DatabaseConverters.fromHashSet(value.getModules());
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_1);
        }
        final String _tmp_2 = DatabaseConverters.fromHashSet(value.getUserPermissions());
        if (_tmp_2 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_2);
        }
        final String _tmp_3 = DatabaseConverters.fromHashSet(value.getManifestEntries());
        if (_tmp_3 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_3);
        }
        final String _tmp_4 = DatabaseConverters.fromHashSet(value.getAliasKeys());
        if (_tmp_4 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp_4);
        }
        // Booleans are also stored as text, and get reverses this through
        // DatabaseConverters.toBoolean.
        final String _tmp_5 = DatabaseConverters.fromBoolean(value.isIpsGenerated());
        if (_tmp_5 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _tmp_5);
        }
        final String _tmp_6 = DatabaseConverters.fromBoolean(value.isGpsGenerated());
        if (_tmp_6 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp_6);
        }
        final String _tmp_7 = DatabaseConverters.fromBoolean(value.isGpsInZoneGenerated());
        if (_tmp_7 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _tmp_7);
        }
        final String _tmp_8 = DatabaseConverters.fromBoolean(value.isBluetooth());
        if (_tmp_8 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _tmp_8);
        }
      }
    };
    // The delete query takes no parameters, so deleteAll binds nothing before executing it.
    this.deleteStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        Surface.version1("");
        return SqlStrings.decode("");
      }
    };
  }

  // Returns an empty list because the converters are called here as static methods rather than
  // supplied to Room.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final SDKStatus status) {
    database.assertNotSuspendingTransaction();
    // The transaction makes the insert atomic; if insert throws, setTransactionSuccessful is
    // skipped and endTransaction in finally rolls it back.
    database.beginTransaction();
    try {
      insertionAdapter.insert(status);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    database.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction starts and released only after
    // endTransaction, so the compiled statement returns to the pool even on failure.
    final SupportSQLiteStatement _stmt = deleteStatement.acquire();
    database.beginTransaction();
    try {
      // The count of deleted rows is discarded; an empty table is not an error.
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteStatement.release(_stmt);
    }
  }

  @Override
  public SDKStatus get(final String id) {
    BeaconBatteryLevel.version1("");
    final String _sql = SqlStrings.decode("");
    // Acquired with one argument slot to match the single id bound below; it is released in the
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id is bound as SQL NULL rather than rejected.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Every column is looked up before any row is read, so a missing column name throws
      // IllegalArgumentException even when the result would be empty.
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconBatteryLevel.version1(""));
      final int _cursorIndexOfDeviceModel = CursorUtil.getColumnIndexOrThrow(_cursor, SqlStrings.decode(""));
      final int _cursorIndexOfDeviceOs = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconBatteryLevel.version1(""));
      final int _cursorIndexOfOsVersion = CursorUtil.getColumnIndexOrThrow(_cursor, SqlStrings.decode(""));
      final int _cursorIndexOfSdkVersion = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconBatteryLevel.version1(""));
      final int _cursorIndexOfBuildVersion = CursorUtil.getColumnIndexOrThrow(_cursor, SqlStrings.decode(""));
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconBatteryLevel.version1(""));
      final int _cursorIndexOfModules = CursorUtil.getColumnIndexOrThrow(_cursor, SqlStrings.decode(""));
      final int _cursorIndexOfUserPermissions = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconBatteryLevel.version1(""));
      final int _cursorIndexOfManifestEntries = CursorUtil.getColumnIndexOrThrow(_cursor, SqlStrings.decode(""));
      final int _cursorIndexOfAliasKeys = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconBatteryLevel.version1(""));
      final int _cursorIndexOfIpsGenerated = CursorUtil.getColumnIndexOrThrow(_cursor, SqlStrings.decode(""));
      final int _cursorIndexOfGpsGenerated = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconBatteryLevel.version1(""));
      final int _cursorIndexOfGpsInZoneGenerated = CursorUtil.getColumnIndexOrThrow(_cursor, SqlStrings.decode(""));
      final int _cursorIndexOfBluetooth = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconBatteryLevel.version1(""));
      final SDKStatus _result;
      // moveToFirst returns false on an empty cursor, and that case leads to the null result.
      if(_cursor.moveToFirst()) {
        final String deviceId = _cursor.isNull(_cursorIndexOfDeviceId) ? null : _cursor.getString(_cursorIndexOfDeviceId);
        final String deviceModel = _cursor.isNull(_cursorIndexOfDeviceModel) ? null : _cursor.getString(_cursorIndexOfDeviceModel);
        final String deviceOs = _cursor.isNull(_cursorIndexOfDeviceOs) ? null : _cursor.getString(_cursorIndexOfDeviceOs);
        final String osVersion = _cursor.isNull(_cursorIndexOfOsVersion) ? null : _cursor.getString(_cursorIndexOfOsVersion);
        final String sdkVersion = _cursor.isNull(_cursorIndexOfSdkVersion) ? null : _cursor.getString(_cursorIndexOfSdkVersion);
        final int buildVersion = _cursor.getInt(_cursorIndexOfBuildVersion);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfMode)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfMode);
        }
        final String mode = _tmp;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfModules)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfModules);
        }
        // A NULL column reaches fromStringToSet as null, so that converter decides what an absent
        // set becomes.
        final Set<String> modules = DatabaseConverters.fromStringToSet(_tmp_2);
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfUserPermissions)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfUserPermissions);
        }
        final Set<String> userPermissions = DatabaseConverters.fromStringToSet(_tmp_4);
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfManifestEntries)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfManifestEntries);
        }
        final Set<String> manifestEntries = DatabaseConverters.fromStringToSet(_tmp_6);
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfAliasKeys)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfAliasKeys);
        }
        final Set<String> aliasKeys = DatabaseConverters.fromStringToSet(_tmp_8);
        final String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfIpsGenerated)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfIpsGenerated);
        }
        // toBoolean yields a primitive, so a NULL column still becomes true or false according to
        // that converter.
        final boolean ipsGenerated = DatabaseConverters.toBoolean(_tmp_10);
        final String _tmp_12;
        if (_cursor.isNull(_cursorIndexOfGpsGenerated)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getString(_cursorIndexOfGpsGenerated);
        }
        final boolean gpsGenerated = DatabaseConverters.toBoolean(_tmp_12);
        final String _tmp_14;
        if (_cursor.isNull(_cursorIndexOfGpsInZoneGenerated)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getString(_cursorIndexOfGpsInZoneGenerated);
        }
        final boolean gpsInZoneGenerated = DatabaseConverters.toBoolean(_tmp_14);
        final String _tmp_16;
        if (_cursor.isNull(_cursorIndexOfBluetooth)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getString(_cursorIndexOfBluetooth);
        }
        final boolean bluetooth = DatabaseConverters.toBoolean(_tmp_16);
        // The arguments follow the SDKStatus constructor order; adding a field means changing this
        // call, the column lookups and bind together.
        _result = new SDKStatus(deviceId, deviceModel, deviceOs, osVersion, sdkVersion, buildVersion, mode, modules, userPermissions, manifestEntries, aliasKeys, ipsGenerated, gpsGenerated, gpsInZoneGenerated, bluetooth);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the query is returned to its pool in both the normal path and the
      // exception path.
      _cursor.close();
      _statement.release();
    }
  }
}
