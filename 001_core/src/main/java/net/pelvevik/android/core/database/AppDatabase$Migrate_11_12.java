package net.pelvevik.android.core.database;

import androidx.room.migration.AutoMigrationSpec;

/**
 * The spec of the automatic migration from version 11 to 12; it needs no step of its own.
 */
final class AppDatabase$Migrate_11_12 implements AutoMigrationSpec {
}
