/*
 * Room data access for stored settings: insert, delete all, and fetch the settings of one app key.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;

import net.pelvevik.android.core.modules.Settings;

@Dao
public interface SettingsDao {
    void insert(Settings settings);

    void deleteAll();

    Settings get(String appKey);
}
