package net.pelvevik.android.core.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import net.pelvevik.android.core.modules.Step;

/**
 * A view to represent a set of database methods that can be performed on the step
 * table in the database.
 *
 */
@Dao
public interface StepDao {
    @Insert
    void insert(Step step);

    @Query("SELECT COUNT(*) from step")
    int count();

    @Query("SELECT * from step limit 500")
    List<Step> getBatch();

    @Query("DELETE from step where sequenceNumber in (:idList)")
    void deleteItems(List<Integer> idList);
}
