/*
 * Declares the stored data-collection area queries: read the areas for one app key, insert a batch
 * where conflicting rows replace existing ones, and empty the table.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import net.pelvevik.android.core.DataCollectionArea;

@Dao
public interface DataCollectionAreaDao {
    @Query("SELECT * from dataCollectionArea where appKey = :appKey")
    List<DataCollectionArea> getAll(String appKey);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<DataCollectionArea> dataCollectionAreas);

    /**
     * Clears every row, whatever its app key.
     */
    @Query("DELETE from dataCollectionArea")
    void deleteAll();
}
