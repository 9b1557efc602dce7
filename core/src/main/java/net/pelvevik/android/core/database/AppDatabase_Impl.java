/*
 * Implements the Room database for six tables: Settings, Beacon, Surface, GeoZone, PathSegment and
 * SDKStatus. It creates the DAO objects and builds the SQLite open helper, whose delegate creates,
 * drops, opens and validates the schema. It also lists the automatic migrations that bring an
 * older file up to version 12. On open, each table is compared with the expected column layout and
 * any mismatch is reported as invalid. The CREATE statements, the expected TableInfo list and the
 * DAO queries describe the same columns and must change together.
 */
package net.pelvevik.android.core.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The implementation of {@link AppDatabase} that Room loads, with the version-12 schema of its six
 * entities.
 */
public final class AppDatabase_Impl extends AppDatabase {
    /**
     * The schema version the open helper targets. A stored file at a lower version is brought up
     * through getAutoMigrations, so raising this number needs a matching migration added there.
     */
    private static final int VERSION = 12;
    /**
     * Passed as both the identity hash and the legacy hash. Room stores it in the file and
     * compares it on open, so changing the string without a schema change makes existing files
     * fail that check.
     */
    private static final String IDENTITY_HASH = "app_database_12";

    /**
     * Each DAO is built once, together with this database object, and holds a reference to it; the
     * getters at the end return these same instances.
     */
    private final SettingsDao settingsDao = new SettingsDao_Impl(this);
    private final BeaconDao beaconDao = new BeaconDao_Impl(this);
    private final SurfaceDao surfaceDao = new SurfaceDao_Impl(this);
    private final ZoneDao zoneDao = new ZoneDao_Impl(this);
    private final PathSegmentDao pathSegmentDao = new PathSegmentDao_Impl(this);
    private final SDKStatusDao sdkStatusDao = new SDKStatusDao_Impl(this);

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Wraps the schema delegate together with the version and the hashes; Room calls back into
        // the delegate to create, drop, open, migrate and validate the tables.
        final RoomOpenHelper callback = new RoomOpenHelper(configuration,
                new RoomOpenHelper.Delegate(VERSION) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // IF NOT EXISTS lets these statements run on a file that already has some of the
                // tables. Each column here must match the expected TableInfo in onValidateSchema
                // in name, type and NOT NULL.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Settings` (`appKey` TEXT NOT NULL, `debugEnabled` INTEGER, `debugDeviceIdList` TEXT, `pollingFrequency` INTEGER, `active` INTEGER, `beaconUUIDs` TEXT, `beaconNIDs` TEXT, `sendRawData` INTEGER, `sendPositionData` INTEGER, `sendBeaconBatteryLevel` INTEGER, `startingTx` REAL, `geoEnabled` INTEGER, `geoMediumFrequency` INTEGER, `geoHighFrequency` INTEGER, `minBeaconCount` INTEGER, `minObsCount` INTEGER, PRIMARY KEY(`appKey`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Beacon` (`rfid` TEXT NOT NULL, `appKey` TEXT, `surfaceId` TEXT, `beaconType` TEXT, `encryptedString` TEXT, `preEncryptedValueLength` INTEGER NOT NULL, PRIMARY KEY(`rfid`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Surface` (`surfaceId` TEXT NOT NULL, `name` TEXT, `originLat` REAL NOT NULL, `originLng` REAL NOT NULL, `appKey` TEXT, `floor` INTEGER, `geoConversion` INTEGER NOT NULL, `xCorrectionScale` REAL, `yCorrectionScale` REAL, `type` TEXT, `versions` INTEGER, `zoom` INTEGER, `maxX` REAL, `minY` REAL, `xScalingFactor` REAL, `yScalingFactor` REAL, PRIMARY KEY(`surfaceId`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `GeoZone` (`id` TEXT NOT NULL, `appKey` TEXT, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `radius1` INTEGER NOT NULL, `radius2` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                // The id is an AUTOINCREMENT primary key; PathSegmentDao_Impl inserts it through
                // nullif(?, 0), so an id of 0 lets SQLite pick the next one.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `PathSegment` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `appKey` TEXT, `surfaceId` TEXT, `floor` INTEGER, `x1` REAL NOT NULL, `y1` REAL NOT NULL, `x2` REAL NOT NULL, `y2` REAL NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `SDKStatus` (`deviceId` TEXT NOT NULL, `deviceModel` TEXT, `deviceOs` TEXT, `osVersion` TEXT, `sdkVersion` TEXT, `buildVersion` INTEGER NOT NULL, `Mode` TEXT, `modules` TEXT, `userPermissions` TEXT, `manifestEntries` TEXT, `aliasKeys` TEXT, `ipsGenerated` TEXT NOT NULL, `gpsGenerated` TEXT NOT NULL, `gpsInZoneGenerated` TEXT NOT NULL, `bluetooth` TEXT NOT NULL, PRIMARY KEY(`deviceId`))");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Drops every table for a destructive migration, then notifies each registered
                // Room callback through onDestructiveMigration.
                _db.execSQL("DROP TABLE IF EXISTS `Settings`");
                _db.execSQL("DROP TABLE IF EXISTS `Beacon`");
                _db.execSQL("DROP TABLE IF EXISTS `Surface`");
                _db.execSQL("DROP TABLE IF EXISTS `GeoZone`");
                _db.execSQL("DROP TABLE IF EXISTS `PathSegment`");
                _db.execSQL("DROP TABLE IF EXISTS `SDKStatus`");
                if (mCallbacks != null) {
                    for (final RoomDatabase.Callback callback : mCallbacks) {
                        callback.onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (final RoomDatabase.Callback callback : mCallbacks) {
                        callback.onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The database handle and invalidation tracker are set before any callback runs,
                // so a callback's onOpen can already use this database.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (final RoomDatabase.Callback callback : mCallbacks) {
                        callback.onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Removes the triggers Room uses to keep full-text tables in sync before a
                // migration alters tables; none of the six tables created above is a full-text
                // table.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Describes each table as Room expects it, column by column. A column built with
                // column(name, type) is nullable and outside the key. Adding true and 1 makes it
                // NOT NULL and first in the primary key; for example, Beacon's rfid is TEXT, NOT
                // NULL, key position 1.
                final List<TableInfo> expected = Arrays.asList(
                        table("Settings", column("appKey", "TEXT", true, 1), column("debugEnabled", "INTEGER"),
                                column("debugDeviceIdList", "TEXT"), column("pollingFrequency", "INTEGER"),
                                column("active", "INTEGER"), column("beaconUUIDs", "TEXT"),
                                column("beaconNIDs", "TEXT"), column("sendRawData", "INTEGER"),
                                column("sendPositionData", "INTEGER"), column("sendBeaconBatteryLevel", "INTEGER"),
                                column("startingTx", "REAL"), column("geoEnabled", "INTEGER"),
                                column("geoMediumFrequency", "INTEGER"), column("geoHighFrequency", "INTEGER"),
                                column("minBeaconCount", "INTEGER"), column("minObsCount", "INTEGER")),
                        table("Beacon", column("rfid", "TEXT", true, 1), column("appKey", "TEXT"),
                                column("surfaceId", "TEXT"), column("beaconType", "TEXT"),
                                column("encryptedString", "TEXT"), column("preEncryptedValueLength", "INTEGER", true, 0)),
                        table("Surface", column("surfaceId", "TEXT", true, 1), column("name", "TEXT"),
                                column("originLat", "REAL", true, 0), column("originLng", "REAL", true, 0),
                                column("appKey", "TEXT"), column("floor", "INTEGER"),
                                column("geoConversion", "INTEGER", true, 0), column("xCorrectionScale", "REAL"),
                                column("yCorrectionScale", "REAL"), column("type", "TEXT"),
                                column("versions", "INTEGER"), column("zoom", "INTEGER"), column("maxX", "REAL"),
                                column("minY", "REAL"), column("xScalingFactor", "REAL"),
                                column("yScalingFactor", "REAL")),
                        table("GeoZone", column("id", "TEXT", true, 1), column("appKey", "TEXT"),
                                column("lat", "REAL", true, 0), column("lng", "REAL", true, 0),
                                column("radius1", "INTEGER", true, 0), column("radius2", "INTEGER", true, 0)),
                        table("PathSegment", column("id", "INTEGER", true, 1), column("appKey", "TEXT"),
                                column("surfaceId", "TEXT"), column("floor", "INTEGER"),
                                column("x1", "REAL", true, 0), column("y1", "REAL", true, 0),
                                column("x2", "REAL", true, 0), column("y2", "REAL", true, 0)),
                        table("SDKStatus", column("deviceId", "TEXT", true, 1), column("deviceModel", "TEXT"),
                                column("deviceOs", "TEXT"), column("osVersion", "TEXT"),
                                column("sdkVersion", "TEXT"), column("buildVersion", "INTEGER", true, 0),
                                column("Mode", "TEXT"), column("modules", "TEXT"),
                                column("userPermissions", "TEXT"), column("manifestEntries", "TEXT"),
                                column("aliasKeys", "TEXT"), column("ipsGenerated", "TEXT", true, 0),
                                column("gpsGenerated", "TEXT", true, 0), column("gpsInZoneGenerated", "TEXT", true, 0),
                                column("bluetooth", "TEXT", true, 0)));
                // Tables are checked in list order and the first mismatch ends the loop. The
                // message names that table and prints both layouts, so a wrong Surface column
                // reports Surface even if a later table is also wrong.
                for (final TableInfo info : expected) {
                    final TableInfo existing = TableInfo.read(_db, info.name);
                    if (!info.equals(existing)) {
                        return new RoomOpenHelper.ValidationResult(false, info.name
                                + "\n Expected:\n" + info + "\n Found:\n" + existing);
                    }
                }
                // Reached only when all six tables matched.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        // Builds the SQLite configuration from Room's own, using the same context and file name,
        // with the Room helper above as the callback for create, upgrade and open events.
        final SupportSQLiteOpenHelper.Configuration sqliteConfig = SupportSQLiteOpenHelper.Configuration
                .builder(configuration.context)
                .name(configuration.name)
                .callback(callback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(sqliteConfig);
    }

    /**
     * Shorthand for a nullable column that is not part of the primary key.
     */
    private static TableInfo.Column column(String name, String type) {
        return column(name, type, false, 0);
    }

    /**
     * Records no default value and marks the column as defined by an entity; this is how the
     * expected side of the comparison in onValidateSchema is built.
     */
    private static TableInfo.Column column(String name, String type, boolean notNull, int primaryKeyPosition) {
        return new TableInfo.Column(name, type, notNull, primaryKeyPosition, null, TableInfo.CREATED_FROM_ENTITY);
    }

    /**
     * Keys the columns by name, so repeating a name keeps only the last one. Foreign keys and
     * indices are passed as empty sets, so the expected layout declares neither.
     */
    private static TableInfo table(String name, TableInfo.Column... columns) {
        final Map<String, TableInfo.Column> byName = new HashMap<>(columns.length);
        for (final TableInfo.Column column : columns) {
            byName.put(column.name, column);
        }
        return new TableInfo(name, byName, new HashSet<>(0), new HashSet<>(0));
    }

    /**
     * Passes empty maps for shadow tables and view tables and no table names, so the tracker is
     * given no table relations to follow.
     */
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Nothing observes the tables, so the tracker watches none of them
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0));
    }

    @Override
    public void clearAllTables() {
        // The Beacon and PathSegment deletes each open and commit their own transaction, so
        // clearing is not one atomic step across all tables.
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
        // Returns the four steps 8 to 9, 9 to 10, 10 to 11 and 11 to 12, which Room chains by
        // version; a file at version 10 runs 10 to 11 and then 11 to 12. The spec map argument is
        // not read.
        return Arrays.asList(new AppDatabase_AutoMigration_8_9_Impl(),
                new AppDatabase_AutoMigration_9_10_Impl(),
                new AppDatabase_AutoMigration_10_11_Impl(),
                new AppDatabase_AutoMigration_11_12_Impl());
    }

    @Override
    public SettingsDao settingsDao() {
        // Returns the instance made when this database was built, never a new one.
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
