/*
 * Declares bulk insert, lookup by app key, and deletion of every stored beacon.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;

import java.util.List;

import net.pelvevik.android.core.modules.Beacon;

@Dao
public interface BeaconDao {
    void insertAll(List<Beacon> beacons);

    List<Beacon> getAll(String appKey);

    void deleteAll();
}
