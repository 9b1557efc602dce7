package net.pelvevik.android.core.database;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import net.pelvevik.android.core.internal.SDKStatus;
import net.pelvevik.android.core.modules.BeaconLastSeen;

final class SDKStatusDao_Impl$1 extends EntityInsertionAdapter<SDKStatus> {
  final SDKStatusDao_Impl dao;

  SDKStatusDao_Impl$1(SDKStatusDao_Impl dao, RoomDatabase __db) {
    super(__db);
    this.dao = dao;
  }

  @Override
  public String createQuery() {
    final String _query = BeaconLastSeen.version1("");
    return _query;
  }

  @Override
  public void bind(SupportSQLiteStatement stmt, SDKStatus value) {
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
    stmt.bindLong(6, value.getBuildVersion());
    if (value.getMode() == null) {
      stmt.bindNull(7);
    } else {
      stmt.bindString(7, value.getMode());
    }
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
}
