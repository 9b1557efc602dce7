package net.pelvevik.android.core.database;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.events.EventTask;

final class DataCollectionAreaDao_Impl$2 extends SharedSQLiteStatement {
    final DataCollectionAreaDao_Impl owner;

    public String createQuery() {
        EventTask.version1("");
        return TimeHandler.version1("");
    }

    DataCollectionAreaDao_Impl$2(DataCollectionAreaDao_Impl dataCollectionAreaDao_Impl, RoomDatabase database) {
        super(database);
        this.owner = dataCollectionAreaDao_Impl;
    }
}
