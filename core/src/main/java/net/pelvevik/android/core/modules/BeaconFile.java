/*
 * Holds one beacon file row for Room: a version, the URL it is found at and how many items it has,
 * all set once through the constructor.
 */
package net.pelvevik.android.core.modules;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public final class BeaconFile {

    /**
     * The version is the primary key, so the table holds at most one row per version.
     */
    @PrimaryKey private long version; //BeaconFile version
    @ColumnInfo(name = "url") private String url;
    @ColumnInfo(name = "itemCount") private int itemCount;

    public String getUrl() {
        return url;
    }

    public long getVersion() {
        return version;
    }

    public int getItemCount() {
        return itemCount;
    }

    public BeaconFile(long version, String url, int itemCount) {
        this.version = version;
        this.url = url;
        this.itemCount = itemCount;
    }
}
