/*
 * Room data access for SDK status rows: insert one, delete all, and fetch one by device id.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;

import net.pelvevik.android.core.internal.SDKStatus;

@Dao
public interface SDKStatusDao {
    void insert(SDKStatus status);

    void deleteAll();

    SDKStatus get(String deviceId);
}
