package net.pelvevik.android.core.database;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import net.pelvevik.android.core.ConfigurationBuilder;
import net.pelvevik.android.core.internal.Position;

final class PositionDao_Impl$1 extends EntityInsertionAdapter<Position> {
  final PositionDao_Impl dao;

  PositionDao_Impl$1(PositionDao_Impl dao, RoomDatabase database) {
    super(database);
    this.dao = dao;
  }

  @Override
  public String createQuery() {
    return ConfigurationBuilder.version1("");
  }

  @Override
  public void bind(SupportSQLiteStatement stmt, Position value) {
    stmt.bindLong(1, value.getSequenceNumber());
    stmt.bindLong(2, value.getTimestamp());
    stmt.bindDouble(3, value.getX());
    stmt.bindDouble(4, value.getY());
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
    stmt.bindLong(12, value.getUtilise() ? 1L : 0L);
  }
}
