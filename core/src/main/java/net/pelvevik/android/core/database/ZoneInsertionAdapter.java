/*
 * Fills the insert statement that ZoneDao_Impl.insertAll runs once per GeoZone, using positions 1
 * to 6 in the order of the GeoZone constructor in getAll.
 */
package net.pelvevik.android.core.database;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import net.pelvevik.android.core.modules.GeoZone;

final class ZoneInsertionAdapter extends EntityInsertionAdapter<GeoZone> {
  ZoneInsertionAdapter(ZoneDao_Impl dao, RoomDatabase database) {
    super(database);
    this.dao = dao;
  }

  final ZoneDao_Impl dao;

  @Override
  public String createQuery() {
    return AppDatabaseWrapper.version1("");
  }

  @Override
  public void bind(SupportSQLiteStatement statement, GeoZone value) {
    if (value.getId() == null) {
      statement.bindNull(1);
    } else {
      statement.bindString(1, value.getId());
    }
    if (value.getAppKey() == null) {
      statement.bindNull(2);
    } else {
      statement.bindString(2, value.getAppKey());
    }
    // Coordinates and radii are primitives and are bound with no null branch; the int radii widen
    // to long for bindLong.
    statement.bindDouble(3, value.getLat());
    statement.bindDouble(4, value.getLng());
    statement.bindLong(5, value.getRadius1());
    statement.bindLong(6, value.getRadius2());
  }
}
