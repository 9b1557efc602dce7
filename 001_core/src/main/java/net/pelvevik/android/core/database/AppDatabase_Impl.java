package net.pelvevik.android.core.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The implementation of {@link AppDatabase} that Room loads; its schema and its callbacks are in
 * {@link AppDatabase_Impl$1}.
 */
public final class AppDatabase_Impl extends AppDatabase {
    private static final int VERSION = 12;
    private static final String IDENTITY_HASH = "app_database_12";

    // AppDatabase_Impl$1 is a class of this package, not an inner class: it reaches RoomDatabase's
    // protected members through these two fields and the public override below.
    List<RoomDatabase.Callback> mCallbacks;
    volatile SupportSQLiteDatabase mDatabase;

    private final SettingsDao settingsDao = new SettingsDao_Impl(this);
    private final BeaconDao beaconDao = new BeaconDao_Impl(this);
    private final SurfaceDao surfaceDao = new SurfaceDao_Impl(this);
    private final ZoneDao zoneDao = new ZoneDao_Impl(this);
    private final PathSegmentDao pathSegmentDao = new PathSegmentDao_Impl(this);
    private final SDKStatusDao sdkStatusDao = new SDKStatusDao_Impl(this);

    @Override
    public void init(@NonNull DatabaseConfiguration configuration) {
        super.init(configuration);
        mCallbacks = super.mCallbacks;
    }

    @Override
    public void internalInitInvalidationTracker(@NonNull SupportSQLiteDatabase db) {
        super.mDatabase = mDatabase;
        super.internalInitInvalidationTracker(db);
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        final RoomOpenHelper callback = new RoomOpenHelper(configuration,
                new AppDatabase_Impl$1(this, VERSION), IDENTITY_HASH, IDENTITY_HASH);
        final SupportSQLiteOpenHelper.Configuration sqliteConfig = SupportSQLiteOpenHelper.Configuration
                .builder(configuration.context)
                .name(configuration.name)
                .callback(callback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Nothing observes the tables, so the tracker watches none of them
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0));
    }

    @Override
    public void clearAllTables() {
        settingsDao.deleteAll();
        beaconDao.deleteAll();
        surfaceDao.deleteAll();
        zoneDao.deleteAll();
        pathSegmentDao.deleteAll();
        sdkStatusDao.deleteAll();
    }

    @Override
    public List<Migration> getAutoMigrations(
            @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
        return Arrays.asList(new AppDatabase_AutoMigration_8_9_Impl(),
                new AppDatabase_AutoMigration_9_10_Impl(),
                new AppDatabase_AutoMigration_10_11_Impl(),
                new AppDatabase_AutoMigration_11_12_Impl());
    }

    @Override
    public SettingsDao settingsDao() {
        return settingsDao;
    }

    @Override
    public BeaconDao beaconDao() {
        return beaconDao;
    }

    @Override
    public SurfaceDao surfaceDao() {
        return surfaceDao;
    }

    @Override
    public ZoneDao zoneDao() {
        return zoneDao;
    }

    @Override
    public PathSegmentDao pathSegmentDao() {
        return pathSegmentDao;
    }

    @Override
    public SDKStatusDao sdkStatusDao() {
        return sdkStatusDao;
    }
}
