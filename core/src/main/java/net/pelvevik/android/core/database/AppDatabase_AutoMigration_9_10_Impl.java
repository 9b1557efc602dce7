/*
 * Upgrades a Room database from schema version 9 to 10 by running the SQL statement that Location
 * builds, then calling the spec's post-migration hook.
 */
package net.pelvevik.android.core.database;

import androidx.annotation.NonNull;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import net.pelvevik.android.core.Location;

@SuppressWarnings({"unchecked", "deprecation"})
final class AppDatabase_AutoMigration_9_10_Impl extends Migration {
  private final AutoMigrationSpec migrationSpec;

  public AppDatabase_AutoMigration_9_10_Impl() {
    // Room picks this step only for a database stored at version 9.
    super(9, 10);
    this.migrationSpec = new AppDatabase.Migrate_9_10();
  }

  @Override
  public void migrate(@NonNull SupportSQLiteDatabase database) {
    database.execSQL(Location.version1(""));
    migrationSpec.onPostMigrate(database);
  }
}
