/*
 * Declares Room access to the position table: insert one Position, read at most 500 rows, delete
 * rows whose sequenceNumber is in a given list, and count rows.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import net.pelvevik.android.core.internal.Position;

@Dao
public interface PositionDao {
    @Insert
    void insert(Position position);

    @Query("SELECT * from position limit 500")
    List<Position> getBatch();

    @Query("DELETE from position where sequenceNumber in (:idList)")
    void deleteItems(List<Integer> idList);

    @Query("SELECT COUNT(*) from position")
    int count();
}
