/*
 * Records one Bluetooth sighting as a Room row: the observed id, its signal strength, when it was
 * observed and when it was processed, keyed by a sequence number. Unlike the position types here,
 * it implements GeneratedData, which exposes the sequence number through getSequenceNumber. Every
 * field has a setter, so rows can be changed after they are built. toString flattens all five
 * values into one delimited line.
 */
package net.pelvevik.android.core.modules;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import net.pelvevik.android.core.PelveVik;
import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.internal.GeneratedData;

@Entity
public final class BluetoothObservation implements GeneratedData {

    @ColumnInfo(name = "observedId") private String observedId;
    @ColumnInfo(name = "observationTimestamp") private long observationTimestamp;
    @ColumnInfo(name = "processTimestamp") private long processTimestamp;
    @ColumnInfo(name = "rssi") private int rssi;
    /**
     * The sequence number is the primary key and is not generated, so the caller must give each
     * stored observation its own number.
     */
    @PrimaryKey private int sequenceNumber;

    public BluetoothObservation(String observedId, long observationTimestamp, long processTimestamp,
                                int rssi, int sequenceNumber) {
        this.observedId = observedId;
        this.observationTimestamp = observationTimestamp;
        this.processTimestamp = processTimestamp;
        this.rssi = rssi;
        this.sequenceNumber = sequenceNumber;
    }

    /* Getters and Setters */
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setObservedId(String observedId) {
        this.observedId = observedId;
    }

    public void setObservationTimestamp(long observationTimestamp) {
        this.observationTimestamp = observationTimestamp;
    }

    public void setProcessTimestamp(long processTimestamp) {
        this.processTimestamp = processTimestamp;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String getObservedId() {
        return observedId;
    }

    public long getProcessTimestamp() {
        return processTimestamp;
    }

    /**
     * Satisfies GeneratedData, so code that handles generated data in general can read the key
     * without knowing the type.
     */
    @Override
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public int getRssi() {
        return rssi;
    }

    public long getObservationTimestamp() {
        return observationTimestamp;
    }

    @Override
    public String toString() {
        // The order is observedId, rssi, observationTimestamp, processTimestamp, sequenceNumber,
        // with separators from EventManager and PelveVik taking turns between them.
        return observedId + EventManager.unscramble("") + rssi + PelveVik.unscramble("") +
                observationTimestamp + EventManager.unscramble("") + processTimestamp +
                PelveVik.unscramble("") + sequenceNumber;
    }
}
