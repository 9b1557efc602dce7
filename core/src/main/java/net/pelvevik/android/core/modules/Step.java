/*
 * Records one detected step as a Room row: when it was observed, when it was processed and an
 * optional heading, keyed by a sequence number. Like the Bluetooth observation, it implements
 * GeneratedData through getSequenceNumber. toString writes the heading first only when one is
 * present.
 */
package net.pelvevik.android.core.modules;

import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import net.pelvevik.android.core.internal.GeneratedData;
import net.pelvevik.android.core.internal.SDKStatus;

@Entity
public final class Step implements GeneratedData {

    @PrimaryKey private int sequenceNumber;
    @ColumnInfo(name = "observationTimestamp") private long observationTimestamp;
    @ColumnInfo(name = "processTimestamp") private long processTimestamp;
    /**
     * Null means no heading was recorded for the step; toString then leaves the value out.
     */
    @ColumnInfo(name = "heading") private @Nullable Double heading;


    public Step(long observationTimestamp, long processTimestamp, @Nullable Double heading, int sequenceNumber) {
        this.observationTimestamp = observationTimestamp;
        this.processTimestamp = processTimestamp;
        this.heading = heading;
        this.sequenceNumber = sequenceNumber;
    }

    public void setHeading(@Nullable Double heading) {
        this.heading = heading;
    }

    @Nullable
    public Double getHeading() {
        return heading;
    }

    @Override
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setProcessTimestamp(long timestamp) {
        this.processTimestamp = timestamp;
    }

    public long getProcessTimestamp() {
        return processTimestamp;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public long getObservationTimestamp() {
        return observationTimestamp;
    }

    public void setObservationTimestamp(long observationTimestamp) {
        this.observationTimestamp = observationTimestamp;
    }

    @Override
    public String toString() {
        String dataString = "";
        // When the heading is null, both the value and its separator are dropped, so the line then
        // starts directly with the observation timestamp.
        if (!(heading == null)) dataString = heading + BeaconLastSeen.unscramble("");
        // The timestamps are joined by a separator from SDKStatus, and the sequence number comes
        // after a separator from BeaconLastSeen.
        dataString = dataString + observationTimestamp + SDKStatus.unscramble("") + processTimestamp + BeaconLastSeen.unscramble("") + sequenceNumber;
        return dataString;
    }
}
