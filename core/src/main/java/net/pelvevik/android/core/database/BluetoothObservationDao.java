/*
 * Declares storing one Bluetooth observation, reading a batch back, deleting items by their ids,
 * and counting what is stored.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;

import java.util.List;

import net.pelvevik.android.core.modules.BluetoothObservation;

@Dao
public interface BluetoothObservationDao {
    void insert(BluetoothObservation bluetoothObservation);

    List<BluetoothObservation> getBatch();

    void deleteItems(List<Integer> idList);

    int count();
}
