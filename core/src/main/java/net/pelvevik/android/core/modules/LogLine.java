/*
 * Room entity for one stored log message, keyed by its sequence number and stamped with a long
 * timestamp. It exposes that number through GeneratedData. toString joins timestamp, message and
 * number using separators taken from other classes' decode helpers.
 */
package net.pelvevik.android.core.modules;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import net.pelvevik.android.core.PelveVik;
import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.internal.GeneratedData;

@Entity
public final class LogLine implements GeneratedData {
    @ColumnInfo(name = "timestamp")
    private long timestamp;

    @ColumnInfo(name = "log")
    private String log;

    /**
     * As the primary key, each sequence number identifies one row, so two lines with the same
     * number target the same key.
     */
    @PrimaryKey
    private int sequenceNumber;

    public LogLine(String log, long timestamp, int sequenceNumber) {
        this.log = log;
        this.timestamp = timestamp;
        this.sequenceNumber = sequenceNumber;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    @Override
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(timestamp);
        s.append(EventManager.decode(""));
        s.append(log);
        s.append(PelveVik.decode(""));
        s.append(sequenceNumber);
        return s.toString();
    }
}
