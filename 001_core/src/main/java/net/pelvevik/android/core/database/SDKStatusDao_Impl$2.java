package net.pelvevik.android.core.database;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

import net.pelvevik.android.core.ConfigurationBuilder;
import net.pelvevik.android.core.modules.Surface;

final class SDKStatusDao_Impl$2 extends SharedSQLiteStatement {
  final SDKStatusDao_Impl dao;

  SDKStatusDao_Impl$2(SDKStatusDao_Impl dao, RoomDatabase __db) {
    super(__db);
    this.dao = dao;
  }

  @Override
  public String createQuery() {
    Surface.version1("");
    final String _query = ConfigurationBuilder.version1("");
    return _query;
  }
}
