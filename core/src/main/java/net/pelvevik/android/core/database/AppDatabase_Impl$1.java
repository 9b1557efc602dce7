/*
 * Supplies the schema lifecycle hooks that Room's RoomOpenHelper calls for AppDatabase_Impl. It
 * creates the tables, drops them on a destructive migration, forwards create, open and
 * destructive-migration events to the registered RoomDatabase callbacks, and checks the on-disk
 * schema. Every SQL statement, table name and column name here comes from a call to
 * Beacon.version1 or Surface.version1 rather than being written inline. onOpen stores the opened
 * database on the owning AppDatabase_Impl and starts its invalidation tracking before any callback
 * runs. onValidateSchema reads the tables one after another and stops at the first one whose
 * layout differs from the layout it builds.
 */
package net.pelvevik.android.core.database;

import androidx.room.RoomDatabase.Callback;
import androidx.room.RoomOpenHelper;
import androidx.room.RoomOpenHelper.ValidationResult;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.room.util.TableInfo.Column;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.HashMap;
import java.util.HashSet;

import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.Surface;

/**
 * RoomOpenHelper owns this delegate and decides when each hook runs. The delegate keeps no state
 * of its own beyond the back-reference to the database whose callbacks and connection it touches.
 */
final class AppDatabase_Impl$1 extends RoomOpenHelper.Delegate {
    /**
     * The version goes to RoomOpenHelper.Delegate, which compares it with the stored schema
     * version to decide between creating, migrating or just opening the file.
     */
    AppDatabase_Impl$1(AppDatabase_Impl appDatabase, int version) {
        super(version);
        this.appDatabase = appDatabase;
    }

    /**
     * Runs once, when the database file is first created, before onCreate notifies callbacks. It
     * executes ten statements in a fixed order, so a statement that depends on an earlier table
     * must stay after it.
     */
    public void createAllTables(SupportSQLiteDatabase database) {
        database.execSQL(Beacon.version1(""));
        database.execSQL(Surface.version1(""));
        database.execSQL(Beacon.version1(""));
        database.execSQL(Surface.version1(""));
        database.execSQL(Beacon.version1(""));
        database.execSQL(Surface.version1(""));
        database.execSQL(Beacon.version1(""));
        database.execSQL(Surface.version1(""));
        database.execSQL(Beacon.version1(""));
        database.execSQL(Surface.version1(""));
    }

    /**
     * Reached on a destructive migration. It executes eight statements before telling the
     * callbacks, so listeners only hear about it after the old tables are gone.
     */
    public void dropAllTables(SupportSQLiteDatabase database) {
        database.execSQL(Beacon.version1(""));
        database.execSQL(Surface.version1(""));
        database.execSQL(Beacon.version1(""));
        database.execSQL(Surface.version1(""));
        database.execSQL(Beacon.version1(""));
        database.execSQL(Surface.version1(""));
        database.execSQL(Beacon.version1(""));
        database.execSQL(Surface.version1(""));
        // The callback list can be null when no callbacks were registered, so each notification
        // loop guards against it first.
        if(this.appDatabase.mCallbacks != null) {
            int i = 0;

            // The size is read once before the loop, so a callback added to the list while these
            // run is not visited in this pass. Callbacks run in list order.
            for(int size = this.appDatabase.mCallbacks.size(); i < size; ++i) {
                ((Callback)this.appDatabase.mCallbacks.get(i)).onDestructiveMigration(database);
            }
        }

    }

    /**
     * Called after createAllTables has built the schema, so each callback's onCreate sees the
     * tables already in place, for example to seed rows.
     */
    protected void onCreate(SupportSQLiteDatabase database) {
        if(this.appDatabase.mCallbacks != null) {
            int i = 0;

            for(int size = this.appDatabase.mCallbacks.size(); i < size; ++i) {
                ((Callback)this.appDatabase.mCallbacks.get(i)).onCreate(database);
            }
        }

    }

    /**
     * Runs on every open, after creation, migration and validation have finished.
     */
    public void onOpen(SupportSQLiteDatabase database) {
        // The connection is stored on the owning database before the invalidation tracker is set
        // up and before any callback runs. Code reached from either one can therefore already use
        // the database's handle.
        this.appDatabase.mDatabase = database;
        // Must follow the assignment above and precede the callbacks, so change tracking is active
        // before any listener issues queries.
        this.appDatabase.internalInitInvalidationTracker(database);
        if(this.appDatabase.mCallbacks != null) {
            int i = 0;

            for(int size = this.appDatabase.mCallbacks.size(); i < size; ++i) {
                ((Callback)this.appDatabase.mCallbacks.get(i)).onOpen(database);
            }
        }

    }

    /**
     * Room's DBUtil removes its full-text-search sync triggers before migrations run, so migration
     * statements that alter tables do not fire or collide with them. Room recreates them
     * afterwards as part of its own open sequence.
     */
    public void onPreMigrate(SupportSQLiteDatabase database) {
        DBUtil.dropFtsSyncTriggers(database);
    }

    /**
     * No post-migration work is needed. The validation that follows in RoomOpenHelper is what
     * checks the result.
     */
    public void onPostMigrate(SupportSQLiteDatabase database) {
    }

    // Compares each expected table layout with the one read from the database.
    protected ValidationResult onValidateSchema(SupportSQLiteDatabase database) {
        // Each table check follows the same steps. Fill a column map with the columns the entity
        // expects, pair it with empty foreign-key and index sets, read the live layout with
        // TableInfo.read, and compare. The initial map capacity equals the number of put calls
        // that follow, 5 here.
        HashMap columns = new HashMap(5);
        // The Column arguments are name, declared type, not-null flag, position in the primary key
        // (0 when the column is not part of it), default value and origin. A value of 1 in the
        // fourth argument marks the column as the first, here the only, primary-key column.
        columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), true, 1, (String)null, 1));
        columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), false, 0, (String)null, 1));
        columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), true, 0, (String)null, 1));
        columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), true, 0, (String)null, 1));
        columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), true, 0, (String)null, 1));
        // Zero-capacity sets mean this table expects no foreign keys and no indices. An index or
        // foreign key found on disk would then make the equals check fail.
        HashSet foreignKeys = new HashSet(0);
        HashSet indices = new HashSet(0);
        // The expected TableInfo takes its table name from a separate call than the one passed to
        // TableInfo.read below. TableInfo.equals compares the name as well as columns, foreign
        // keys and indices, so the two must name the same table.
        TableInfo expected = new TableInfo(Surface.version1(""), columns, foreignKeys, indices);
        // Reads the actual layout from the open database through SQLite's table metadata, so this
        // reflects the file as it exists, not the entity definitions.
        TableInfo existing = TableInfo.read(database, Beacon.version1(""));
        // The first mismatch ends validation with a failure. Tables later in the chain are not
        // read at all.
        if(!expected.equals(existing)) {
            // The failure message is a prefix, then the expected layout, a separator, then the
            // layout found on disk. The mismatch can be diagnosed from the message alone.
            return new ValidationResult(false, (new StringBuilder()).insert(0, Surface.version1("")).append(expected).append(Beacon.version1("")).append(existing).toString());
        } else {
            // Second table: four expected columns, again with only the first one carrying
            // primary-key position 1.
            columns = new HashMap(4);
            columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), true, 1, (String)null, 1));
            columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), true, 0, (String)null, 1));
            columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), true, 0, (String)null, 1));
            columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), false, 0, (String)null, 1));
            foreignKeys = new HashSet(0);
            indices = new HashSet(0);
            expected = new TableInfo(Surface.version1(""), columns, foreignKeys, indices);
            existing = TableInfo.read(database, Beacon.version1(""));
            if(!expected.equals(existing)) {
                return new ValidationResult(false, (new StringBuilder()).insert(0, Surface.version1("")).append(expected).append(Beacon.version1("")).append(existing).toString());
            } else {
                // Third table: twelve expected columns. Changing the matching entity without
                // updating this map makes validation fail on the next open.
                columns = new HashMap(12);
                columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), true, 1, (String)null, 1));
                columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), true, 0, (String)null, 1));
                columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), true, 0, (String)null, 1));
                columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), true, 0, (String)null, 1));
                columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), false, 0, (String)null, 1));
                columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), true, 0, (String)null, 1));
                columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), true, 0, (String)null, 1));
                columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), false, 0, (String)null, 1));
                columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), true, 0, (String)null, 1));
                columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), true, 0, (String)null, 1));
                columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), false, 0, (String)null, 1));
                columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), true, 0, (String)null, 1));
                foreignKeys = new HashSet(0);
                indices = new HashSet(0);
                expected = new TableInfo(Surface.version1(""), columns, foreignKeys, indices);
                existing = TableInfo.read(database, Beacon.version1(""));
                if(!expected.equals(existing)) {
                    return new ValidationResult(false, (new StringBuilder()).insert(0, Surface.version1("")).append(expected).append(Beacon.version1("")).append(existing).toString());
                } else {
                    // Fourth table: three columns, one of them the primary key.
                    columns = new HashMap(3);
                    columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), true, 1, (String)null, 1));
                    columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), false, 0, (String)null, 1));
                    columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), true, 0, (String)null, 1));
                    foreignKeys = new HashSet(0);
                    indices = new HashSet(0);
                    expected = new TableInfo(Beacon.version1(""), columns, foreignKeys, indices);
                    // As with every check here, the name read from disk and the name used for the
                    // expected TableInfo come from two separate calls and must still match for
                    // equals to hold.
                    existing = TableInfo.read(database, Surface.version1(""));
                    if(!expected.equals(existing)) {
                        return new ValidationResult(false, (new StringBuilder()).insert(0, Beacon.version1("")).append(expected).append(Surface.version1("")).append(existing).toString());
                    } else {
                        // Fifth table: six columns. Only the first is the primary key, and this
                        // table has the most nullable columns seen so far.
                        columns = new HashMap(6);
                        columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), true, 1, (String)null, 1));
                        columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), false, 0, (String)null, 1));
                        columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), false, 0, (String)null, 1));
                        columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), true, 0, (String)null, 1));
                        columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), false, 0, (String)null, 1));
                        columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), false, 0, (String)null, 1));
                        foreignKeys = new HashSet(0);
                        indices = new HashSet(0);
                        expected = new TableInfo(Beacon.version1(""), columns, foreignKeys, indices);
                        existing = TableInfo.read(database, Surface.version1(""));
                        if(!expected.equals(existing)) {
                            return new ValidationResult(false, (new StringBuilder()).insert(0, Beacon.version1("")).append(expected).append(Surface.version1("")).append(existing).toString());
                        } else {
                            // Sixth table: thirteen columns, where every column after the primary
                            // key allows null.
                            columns = new HashMap(13);
                            columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), true, 1, (String)null, 1));
                            columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), false, 0, (String)null, 1));
                            columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), false, 0, (String)null, 1));
                            columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), false, 0, (String)null, 1));
                            columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), false, 0, (String)null, 1));
                            columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), false, 0, (String)null, 1));
                            columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), false, 0, (String)null, 1));
                            columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), false, 0, (String)null, 1));
                            columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), false, 0, (String)null, 1));
                            columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), false, 0, (String)null, 1));
                            columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), false, 0, (String)null, 1));
                            columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), false, 0, (String)null, 1));
                            columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), false, 0, (String)null, 1));
                            foreignKeys = new HashSet(0);
                            indices = new HashSet(0);
                            expected = new TableInfo(Surface.version1(""), columns, foreignKeys, indices);
                            existing = TableInfo.read(database, Beacon.version1(""));
                            if(!expected.equals(existing)) {
                                return new ValidationResult(false, (new StringBuilder()).insert(0, Surface.version1("")).append(expected).append(Beacon.version1("")).append(existing).toString());
                            } else {
                                // Seventh table: sixteen columns, the largest map in this method.
                                columns = new HashMap(16);
                                columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), true, 1, (String)null, 1));
                                columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), false, 0, (String)null, 1));
                                columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), true, 0, (String)null, 1));
                                columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), true, 0, (String)null, 1));
                                columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), false, 0, (String)null, 1));
                                columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), false, 0, (String)null, 1));
                                columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), true, 0, (String)null, 1));
                                columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), false, 0, (String)null, 1));
                                columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), false, 0, (String)null, 1));
                                columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), false, 0, (String)null, 1));
                                columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), false, 0, (String)null, 1));
                                columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), false, 0, (String)null, 1));
                                columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), false, 0, (String)null, 1));
                                columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), false, 0, (String)null, 1));
                                columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), false, 0, (String)null, 1));
                                columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), false, 0, (String)null, 1));
                                foreignKeys = new HashSet(0);
                                indices = new HashSet(0);
                                expected = new TableInfo(Surface.version1(""), columns, foreignKeys, indices);
                                existing = TableInfo.read(database, Beacon.version1(""));
                                if(!expected.equals(existing)) {
                                    return new ValidationResult(false, (new StringBuilder()).insert(0, Surface.version1("")).append(expected).append(Beacon.version1("")).append(existing).toString());
                                } else {
                                    // Eighth and last table: six columns, all of them not null.
                                    columns = new HashMap(6);
                                    columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), true, 1, (String)null, 1));
                                    columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), false, 0, (String)null, 1));
                                    columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), true, 0, (String)null, 1));
                                    columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), true, 0, (String)null, 1));
                                    columns.put(Surface.version1(""), new Column(Beacon.version1(""), Surface.version1(""), true, 0, (String)null, 1));
                                    columns.put(Beacon.version1(""), new Column(Surface.version1(""), Beacon.version1(""), true, 0, (String)null, 1));
                                    foreignKeys = new HashSet(0);
                                    indices = new HashSet(0);
                                    expected = new TableInfo(Surface.version1(""), columns, foreignKeys, indices);
                                    existing = TableInfo.read(database, Beacon.version1(""));
                                    if(!expected.equals(existing)) {
                                        return new ValidationResult(false, (new StringBuilder()).insert(0, Surface.version1("")).append(expected).append(Beacon.version1("")).append(existing).toString());
                                    } else {
                                        // Reached only when all eight tables matched. The null
                                        // message signals that no mismatch text is needed.
                                        return new ValidationResult(true, (String)null);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Set once in the constructor. Every hook reads its callback list through this reference, and
     * onOpen writes its database field.
     */
    final AppDatabase_Impl appDatabase;
}
