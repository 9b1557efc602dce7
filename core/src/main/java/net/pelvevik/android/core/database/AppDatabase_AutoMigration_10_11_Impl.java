/*
 * Upgrades a Room database from schema version 10 to 11 by running the SQL statements that
 * EventManager and BeaconLastSeen build, then passing the database to the spec's post-migration
 * hook.
 */
package net.pelvevik.android.core.database;

import androidx.annotation.NonNull;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.modules.BeaconLastSeen;

@SuppressWarnings({"unchecked", "deprecation"})
final class AppDatabase_AutoMigration_10_11_Impl extends Migration {
  private final AutoMigrationSpec migrationSpec;

  public AppDatabase_AutoMigration_10_11_Impl() {
    // Room applies this step only to a database stored at version 10 and records version 11
    // afterwards.
    super(10, 11);
    this.migrationSpec = new AppDatabase.Migrate_10_11();
  }

  @Override
  public void migrate(@NonNull SupportSQLiteDatabase database) {
    database.execSQL(EventManager.version1(""));
    database.execSQL(BeaconLastSeen.version1(""));
    database.execSQL(EventManager.version1(""));
    database.execSQL(BeaconLastSeen.version1(""));
    // Runs last, so the hook sees the schema after every statement above.
    migrationSpec.onPostMigrate(database);
  }
}
