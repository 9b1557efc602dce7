package net.pelvevik.android.core.database;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import net.pelvevik.android.core.a;
import net.pelvevik.android.core.modules.BeaconLastSeen;

final class DataCollectionAreaDao_Impl$1 extends EntityInsertionAdapter<a> {
    final DataCollectionAreaDao_Impl owner;

    public String createQuery() {
        return BeaconLastSeen.version1("");
    }

    DataCollectionAreaDao_Impl$1(DataCollectionAreaDao_Impl dataCollectionAreaDao_Impl, RoomDatabase database) {
        super(database);
        this.owner = dataCollectionAreaDao_Impl;
    }

    public void bind(SupportSQLiteStatement stmt, a value) {
        if (value.version1() == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, value.version1());
        }
        if (value.B_2() == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, value.B_2());
        }
        stmt.bindDouble(3, value.version1_2());
        stmt.bindDouble(4, value.B());
        stmt.bindLong(5, value.version1_3());
    }
}
