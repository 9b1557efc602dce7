/*
 * Room data access for geo zones: insert a list, fetch those of one app key, and delete all.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;

import java.util.List;

import net.pelvevik.android.core.modules.GeoZone;

@Dao
public interface ZoneDao {
    void insertAll(List<GeoZone> zones);

    List<GeoZone> getAll(String appKey);

    void deleteAll();
}
