package net.pelvevik.android.core.database;

import androidx.room.migration.AutoMigrationSpec;

/**
 * The spec of the automatic migration from version 8 to 9; it needs no step of its own.
 */
final class AppDatabase$Migrate_8_9 implements AutoMigrationSpec {
}
