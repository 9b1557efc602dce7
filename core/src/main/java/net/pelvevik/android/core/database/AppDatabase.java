package net.pelvevik.android.core.database;

import androidx.room.RoomDatabase;
import androidx.room.migration.AutoMigrationSpec;

/**
 * The SDK's Room database: settings, beacons, surfaces, zones, path segments and the SDK status.
 * Its implementation is {@link AppDatabase_Impl}, which Room finds by name.
 */
public abstract class AppDatabase extends RoomDatabase {

    /**
     * The DAOs onto the six entity tables; Room supplies their bodies through the generated
     * implementation.
     */
    public abstract SettingsDao settingsDao();

    public abstract BeaconDao beaconDao();

    public abstract SurfaceDao surfaceDao();

    public abstract ZoneDao zoneDao();

    public abstract PathSegmentDao pathSegmentDao();

    public abstract SDKStatusDao sdkStatusDao();

    /**
     * The spec of the automatic migration from version 8 to 9; it needs no step of its own.
     */
    static final class Migrate_8_9 implements AutoMigrationSpec {
    }

    /**
     * The spec of the automatic migration from version 9 to 10; it overrides nothing, so its
     * post-migrate step does nothing.
     */
    static final class Migrate_9_10 implements AutoMigrationSpec {
    }

    /**
     * The spec of the automatic migration from version 10 to 11; like the others, it adds no step
     * of its own.
     */
    static final class Migrate_10_11 implements AutoMigrationSpec {
    }

    /**
     * The spec of the automatic migration from version 11 to 12; it needs no step of its own.
     */
    static final class Migrate_11_12 implements AutoMigrationSpec {
    }
}
