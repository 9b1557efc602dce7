/*
 * Room entity for a zone keyed by a non-null string id, holding a centre latitude and longitude,
 * two integer radii and an app key. Its getters and setters let Room read and write the private
 * columns. It also carries the same alternating-XOR string transform as the beacon class, with its
 * own pair of keys.
 */
package net.pelvevik.android.core.modules;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public final class GeoZone {
    @ColumnInfo(name = "appKey")
    private String appKey;

    @PrimaryKey
    @NonNull
    private String id;
    @ColumnInfo(name = "lat")
    private double lat;
    @ColumnInfo(name = "lng")
    private double lng;
    @ColumnInfo(name = "radius1")
    private int radius1;
    @ColumnInfo(name = "radius2")
    private int radius2;

    /**
     * Parameters come id first, then appKey, unlike the field order; swapping the two strings
     * still compiles because both are String.
     */
    public GeoZone(final String id, final String appKey, final double lat, final double lng, final int radius1, final int radius2) {
        this.id = id;
        this.appKey = appKey;
        this.lat = lat;
        this.lng = lng;
        this.radius1 = radius1;
        this.radius2 = radius2;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public int getRadius1() {
        return radius1;
    }

    public void setRadius1(int radius1) {
        this.radius1 = radius1;
    }

    public int getRadius2() {
        return radius2;
    }

    public void setRadius2(int radius2) {
        this.radius2 = radius2;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Uses the same two-key scheme as the beacon class but with different keys, so one class's
     * transform does not undo the other's. Applying this one twice gives back the input.
     */
    public static String decode(Object s) {
        
        int seed = 5 << 3 ^ (2 ^ 5);
        String str = (String) s;
        final Object source = str;
       

        char[] chars = new char[str.length()];
        int i = chars.length - 1;

        int mask0 = 5 << 3 ^ 1;
        int mask1 = 2;

        // Characters are XOR-ed from the end with two alternating keys
        while (true) {
            // The last character always takes mask1, and the loop breaks as soon as i drops below
            // zero, so both odd and even lengths stop without reading index -1.
            if (i >= 0) {
                chars[i] = (char) (str.charAt(i) ^ mask1);
                i--;
                if (i < 0) {
                    break;
                }
            } else {
                break;
            }
            chars[i] = (char) (str.charAt(i) ^ mask0);
            i--;
        }

        return new String(chars);
    }

    public static String version1(Object s) {
        return (String) s;
    }
}
