/*
 * Room data access for surfaces: insert a list, fetch those of one app key, and delete all.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;

import java.util.List;

import net.pelvevik.android.core.modules.Surface;

@Dao
public interface SurfaceDao {
    void insertAll(List<Surface> surfaces);

    List<Surface> getAll(String appKey);

    void deleteAll();
}
