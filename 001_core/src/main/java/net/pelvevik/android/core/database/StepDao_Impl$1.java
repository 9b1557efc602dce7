package net.pelvevik.android.core.database;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import net.pelvevik.android.core.ConfigurationBuilder;
import net.pelvevik.android.core.modules.Step;

final class StepDao_Impl$1 extends EntityInsertionAdapter<Step> {
  final StepDao_Impl dao;

  StepDao_Impl$1(StepDao_Impl dao, RoomDatabase database) {
    super(database);
    this.dao = dao;
  }

  @Override
  public String createQuery() {
    return ConfigurationBuilder.version1("");
  }

  @Override
  public void bind(SupportSQLiteStatement stmt, Step value) {
    stmt.bindLong(1, value.getSequenceNumber());
    stmt.bindLong(2, value.getObservationTimestamp());
    stmt.bindLong(3, value.getProcessTimestamp());
    if (value.getHeading() == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindDouble(4, value.getHeading());
    }
  }
}
