/*
 * Room migration from schema version 8 to 9: runs six statements in a fixed order, alternating
 * SqlStrings.decode and Location.version1 results, then calls the Migrate_8_9 spec's onPostMigrate
 * hook.
 */
package net.pelvevik.android.core.database;

import androidx.annotation.NonNull;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import net.pelvevik.android.core.Location;
import net.pelvevik.android.core.SqlStrings;

final class AppDatabase_AutoMigration_8_9_Impl extends Migration {
  private final AutoMigrationSpec spec;

  public AppDatabase_AutoMigration_8_9_Impl() {
    // Room picks this migration by these start and end versions when upgrading a version 8
    // database.
    super(8, 9);
    this.spec = new AppDatabase.Migrate_8_9();
  }

  @Override
  public void migrate(@NonNull final SupportSQLiteDatabase db) {
    // Each execSQL runs at once on db, so the statements apply in the order listed.
    db.execSQL(SqlStrings.decode(""));
    db.execSQL(Location.version1(""));
    db.execSQL(SqlStrings.decode(""));
    db.execSQL(Location.version1(""));
    db.execSQL(SqlStrings.decode(""));
    db.execSQL(Location.version1(""));
    spec.onPostMigrate(db);
  }
}
