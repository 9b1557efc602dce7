/*
 * Carries one position result to the host app through Callback.onUpdateLocation. It holds the
 * point in metres and in pixels on a surface, and as latitude and longitude. It also holds when
 * the point was taken, its surface and floor, its type and quality, and the values recorded for
 * the maximum RSSI. Only the six coordinate fields can change after construction; every other
 * field is fixed once the constructor runs.
 */
package net.pelvevik.android.core;

/**
 * A location handed to the host app: metres and pixels on a surface, and latitude and longitude.
 */
public final class Location {
    private double xMetres;
    private double yMetres;
    private double latitude;
    private double longitude;
    private final long timestamp;
    private final String surfaceId;
    /**
     * Boxed, so it may be null; code that unboxes getFloor() without a null check throws
     * NullPointerException on such a location.
     */
    private final Integer floor;
    private double xPixels;
    private double yPixels;
    private final LocationType type;
    private final int quality;
    private final double maxRssi;
    private final double beaconXForMaxRssi;
    private final double beaconYForMaxRssi;
    private final String surfaceIdForMaxRssi;
    private final int numberObservedSurfaces;

    /**
     * Takes sixteen values in field order. Many neighbours share the type double: x and y metres,
     * latitude and longitude, x and y pixels, and the three max-RSSI values. A swapped argument
     * therefore still compiles and must be caught by eye.
     */
    public Location(double xMetres, double yMetres, double latitude, double longitude, long timestamp,
                    String surfaceId, Integer floor, double xPixels, double yPixels, LocationType type,
                    int quality, double maxRssi, double beaconXForMaxRssi, double beaconYForMaxRssi,
                    String surfaceIdForMaxRssi, int numberObservedSurfaces) {
        this.xMetres = xMetres;
        this.yMetres = yMetres;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
        this.surfaceId = surfaceId;
        this.floor = floor;
        this.xPixels = xPixels;
        this.yPixels = yPixels;
        this.type = type;
        this.quality = quality;
        this.maxRssi = maxRssi;
        this.beaconXForMaxRssi = beaconXForMaxRssi;
        this.beaconYForMaxRssi = beaconYForMaxRssi;
        this.surfaceIdForMaxRssi = surfaceIdForMaxRssi;
        this.numberObservedSurfaces = numberObservedSurfaces;
    }

    public String getSurfaceId() {
        return surfaceId;
    }

    public double getXMetres() {
        return xMetres;
    }

    /**
     * Setters exist only for the coordinate fields, so a location can be moved in metres, pixels
     * or latitude and longitude after it is built while its time, surface, floor and quality stay
     * as constructed; nothing here keeps the three coordinate forms consistent with one another.
     */
    public void setXMetres(double xMetres) {
        this.xMetres = xMetres;
    }

    public double getYMetres() {
        return yMetres;
    }

    public void setYMetres(double yMetres) {
        this.yMetres = yMetres;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getXPixels() {
        return xPixels;
    }

    public void setXPixels(double xPixels) {
        this.xPixels = xPixels;
    }

    public double getYPixels() {
        return yPixels;
    }

    public void setYPixels(double yPixels) {
        this.yPixels = yPixels;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Integer getFloor() {
        return floor;
    }

    public LocationType getType() {
        return type;
    }

    public int getQuality() {
        return quality;
    }

    public double getMaxRssi() {
        return maxRssi;
    }

    public double getBeaconXForMaxRssi() {
        return beaconXForMaxRssi;
    }

    public double getBeaconYForMaxRssi() {
        return beaconYForMaxRssi;
    }

    public String getSurfaceIdForMaxRssi() {
        return surfaceIdForMaxRssi;
    }

    public int getNumberObservedSurfaces() {
        return numberObservedSurfaces;
    }

    public static String decode(Object s) {
        return (String) s;
    }

    public static String version1(Object s) {
        return (String) s;
    }
}
