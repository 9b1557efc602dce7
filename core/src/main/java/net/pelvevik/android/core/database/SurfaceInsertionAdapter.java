/*
 * Fills the insert statement that SurfaceDao_Impl.insertAll runs, one Surface at a time. The base
 * EntityInsertionAdapter compiles the SQL from createQuery and calls bind once for each element of
 * the list. It reuses the same statement for every element, so bind sets all sixteen positions on
 * each call. Positions 1 to 16 follow the field order of the Surface constructor used in
 * SurfaceDao_Impl.getAll.
 */
package net.pelvevik.android.core.database;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import net.pelvevik.android.core.events.EventTask;
import net.pelvevik.android.core.modules.Surface;

final class SurfaceInsertionAdapter extends EntityInsertionAdapter<Surface> {
  SurfaceInsertionAdapter(SurfaceDao_Impl dao, RoomDatabase database) {
    super(database);
    this.dao = dao;
  }

  final SurfaceDao_Impl dao;

  @Override
  public String createQuery() {
    return EventTask.version1("");
  }

  @Override
  public void bind(SupportSQLiteStatement statement, Surface value) {
    // Each nullable field binds NULL explicitly, so no position is left holding the previous
    // element's value when the statement is reused.
    if (value.getSurfaceId() == null) {
      statement.bindNull(1);
    } else {
      statement.bindString(1, value.getSurfaceId());
    }
    if (value.getName() == null) {
      statement.bindNull(2);
    } else {
      statement.bindString(2, value.getName());
    }
    // Both coordinates are primitive doubles and are bound directly, with no null branch.
    statement.bindDouble(3, value.getOriginLat());
    statement.bindDouble(4, value.getOriginLng());
    if (value.getAppKey() == null) {
      statement.bindNull(5);
    } else {
      statement.bindString(5, value.getAppKey());
    }
    if (value.getFloor() == null) {
      statement.bindNull(6);
    } else {
      // The Integer floor is unboxed and widened to long because bindLong is the only integer
      // binder; versions and zoom below follow the same rule.
      statement.bindLong(6, value.getFloor());
    }
    final int _tmp;
    // Stored as 1 or 0, which matches getAll, where any non-zero value reads back as true.
    _tmp = value.isGeoConversion() ? 1 : 0;
    statement.bindLong(7, _tmp);
    if (value.getXCorrectionScale() == null) {
      statement.bindNull(8);
    } else {
      statement.bindDouble(8, value.getXCorrectionScale());
    }
    if (value.getYCorrectionScale() == null) {
      statement.bindNull(9);
    } else {
      statement.bindDouble(9, value.getYCorrectionScale());
    }
    if (value.getType() == null) {
      statement.bindNull(10);
    } else {
      statement.bindString(10, value.getType());
    }
    if (value.getVersions() == null) {
      statement.bindNull(11);
    } else {
      statement.bindLong(11, value.getVersions());
    }
    if (value.getZoom() == null) {
      statement.bindNull(12);
    } else {
      statement.bindLong(12, value.getZoom());
    }
    if (value.getMaxX() == null) {
      statement.bindNull(13);
    } else {
      statement.bindDouble(13, value.getMaxX());
    }
    if (value.getMinY() == null) {
      statement.bindNull(14);
    } else {
      statement.bindDouble(14, value.getMinY());
    }
    if (value.getXScalingFactor() == null) {
      statement.bindNull(15);
    } else {
      statement.bindDouble(15, value.getXScalingFactor());
    }
    if (value.getYScalingFactor() == null) {
      statement.bindNull(16);
    } else {
      statement.bindDouble(16, value.getYScalingFactor());
    }
  }
}
