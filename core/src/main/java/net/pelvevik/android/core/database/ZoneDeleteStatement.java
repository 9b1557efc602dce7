/*
 * Supplies the SQL text, taken from SqlStrings.decode, that ZoneDao_Impl.deleteAll runs;
 * SharedSQLiteStatement compiles it once and hands the same statement out between acquire and
 * release.
 */
package net.pelvevik.android.core.database;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

import net.pelvevik.android.core.SqlStrings;
import net.pelvevik.android.core.modules.Beacon;

final class ZoneDeleteStatement extends SharedSQLiteStatement {
  ZoneDeleteStatement(ZoneDao_Impl dao, RoomDatabase database) {
    super(database);
    this.dao = dao;
  }

  final ZoneDao_Impl dao;

  @Override
  public String createQuery() {
    final String _query = Beacon.version1("");
    return SqlStrings.decode("");
  }
}
