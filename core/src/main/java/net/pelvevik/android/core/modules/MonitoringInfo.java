/*
 * Gathers monitoring values in memory: the latest Bluetooth timestamp, the latest position with
 * its timestamp, and lists of last-seen beacons and beacon battery levels. It is not a Room
 * entity. Callers fill it through the setters and read it back through the getters.
 */
package net.pelvevik.android.core.modules;

import java.util.List;

public final class MonitoringInfo {

    /**
     * Until their setters run, the numbers read as zero and the two lists read as null.
     */
    private long latestBt;
    private double latestLat;
    private double latestLng;
    private long latestGeoTimestamp;
    private List<BeaconLastSeen> beaconsLastSeen;
    private List<BeaconBatteryLevel> beaconBatteryLevels;

    public MonitoringInfo() {
    }

    /**
     * The list is kept as the same object the caller passes, so later changes to it show through
     * the getter.
     */
    public void setBeaconsLastSeen(List<BeaconLastSeen> beaconsLastSeen) {
        this.beaconsLastSeen = beaconsLastSeen;
    }

    /**
     * Latitude, longitude and their timestamp are always set together, so the three stay
     * consistent with one another.
     */
    public void setLatestLatLng(double latitude, double longitude, long timestamp) {
        this.latestLat = latitude;
        this.latestLng = longitude;
        this.latestGeoTimestamp = timestamp;
    }

    public void setLatestBt(long latBtTimestamp) {
        this.latestBt = latBtTimestamp;
    }

    public void setBeaconBatteryLevels(List<BeaconBatteryLevel> beaconBatteryLevels) {
        this.beaconBatteryLevels = beaconBatteryLevels;
    }

    /* GETTERS */
    public List<BeaconLastSeen> getBeaconsLastSeen() {
        return beaconsLastSeen;
    }

    public double getLatestLat() {
        return latestLat;
    }

    public long getLatestBt() {
        return latestBt;
    }

    public double getLatestLng() {
        return latestLng;
    }

    public long getLatestGeoTimestamp() {
        return latestGeoTimestamp;
    }

    public List<BeaconBatteryLevel> getBeaconBatteryLevels() {
        return beaconBatteryLevels;
    }

    public static String version1(Object s) {
        return (String) s;
    }
}
