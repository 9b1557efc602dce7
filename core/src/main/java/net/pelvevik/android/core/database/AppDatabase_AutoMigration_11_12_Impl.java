/*
 * Room migration from schema version 11 to 12: runs one statement from BeaconBatteryLevel and one
 * from Beacon, then calls the Migrate_11_12 spec's onPostMigrate hook on the same database.
 */
package net.pelvevik.android.core.database;

import androidx.annotation.NonNull;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;

final class AppDatabase_AutoMigration_11_12_Impl extends Migration {
  private final AutoMigrationSpec spec;

  public AppDatabase_AutoMigration_11_12_Impl() {
    super(11, 12);
    this.spec = new AppDatabase.Migrate_11_12();
  }

  @Override
  public void migrate(@NonNull final SupportSQLiteDatabase db) {
    db.execSQL(BeaconBatteryLevel.version1(""));
    db.execSQL(Beacon.version1(""));
    // Runs after both statements, so the hook works on the upgraded schema.
    spec.onPostMigrate(db);
  }
}
