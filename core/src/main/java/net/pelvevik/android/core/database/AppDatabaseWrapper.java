/*
 * Wraps one AppDatabase and forwards each DAO request to it, so the rest of the core reaches the
 * tables through this object rather than through the Room database itself.
 */
package net.pelvevik.android.core.database;

/**
 * Hands the core the DAOs of the {@link AppDatabase} that it wraps.
 */
public final class AppDatabaseWrapper {
    /**
     * Each accessor forwards here; with AppDatabase_Impl, every call returns the same DAO instance
     * held in that class's fields.
     */
    private final AppDatabase database;

    public AppDatabaseWrapper(final AppDatabase database) {
        this.database = database;
    }

    public SettingsDao settingsDao() {
        return database.settingsDao();
    }

    public BeaconDao beaconDao() {
        return database.beaconDao();
    }

    public SurfaceDao surfaceDao() {
        return database.surfaceDao();
    }

    public ZoneDao zoneDao() {
        return database.zoneDao();
    }

    public PathSegmentDao pathSegmentDao() {
        return database.pathSegmentDao();
    }

    public SDKStatusDao sdkStatusDao() {
        return database.sdkStatusDao();
    }

    public static String version1(Object s) {
        return (String) s;
    }
}
