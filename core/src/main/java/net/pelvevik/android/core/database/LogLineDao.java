/*
 * Declares Room access to the logline table: insert one LogLine, read at most 500 rows, delete
 * rows by sequence number, and count all rows.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import net.pelvevik.android.core.modules.LogLine;

@Dao
public interface LogLineDao {
    @Insert
    void insert(LogLine logLine);

    @Query("SELECT * from logline limit 500")
    List<LogLine> getBatch();

    @Query("DELETE from logline where sequenceNumber in (:idList)")
    void deleteItems(List<Integer> idList);

    @Query("SELECT COUNT(*) from logline")
    int count();
}
