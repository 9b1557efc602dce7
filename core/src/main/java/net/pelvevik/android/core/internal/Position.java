/*
 * Holds one position result with local coordinates in meters, latitude and longitude in degrees,
 * the surface and floor, and details of the strongest observed beacon, plus quality, timing and
 * sequence data. The two constructors fill different subsets of the fields. One takes latitude and
 * longitude only, the other takes metric coordinates and the strongest-beacon data, and every
 * field left out stays at zero, false or null. The setters overwrite fields in place without
 * checks. getLocation turns the object into a Location, and toString joins most fields into one
 * line.
 */
package net.pelvevik.android.core.internal;

import androidx.room.Ignore;

import net.pelvevik.android.core.Credentials;
import net.pelvevik.android.core.Location;
import net.pelvevik.android.core.LocationType;

/**
 * The result of the position calculation.
 */
public final class Position implements GeneratedData {
    private long timestamp;

    // Unit: meters
    private double positionX;

    // Unit: meters
    private double positionY;

    // Unit: degrees
    private double lat;

    // Unit: degrees
    private double lng;

    private String surfaceId;

    /**
     * Boxed so it can be null; neither constructor assigns it, so it stays null until setFloor
     * runs, and getLocation passes that null on to Location.
     */
    private Integer floor;

    private double maxRssi;

    // Unit: meters
    private double beaconXForMaxRssi;

    // Unit: meters
    private double beaconYForMaxRssi;

    private String surfaceIdForMaxRssi;

    private int numberObservedSurfaces;

    private int positionQuality;

    private long calcTime;

    private int sequenceNumber;

    /**
     * send and utilise both start false from either constructor and change only through their
     * setters; getLocation ignores both, and only utilise appears in toString.
     */
    private boolean send;

    private boolean utilise;

    private String type;

    @Ignore
    public Position(long timestamp, double lat, double lng, String surfaceId, int positionQuality, int sequenceNumber, String type) {
        this.timestamp = timestamp;
        this.lat = lat;
        this.lng = lng;
        this.surfaceId = surfaceId;
        this.positionQuality = positionQuality;
        this.sequenceNumber = sequenceNumber;
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setSurfaceId(String surfaceId) {
        this.surfaceId = surfaceId;
    }

    /**
     * Fills the metric fields and the strongest-beacon data but not lat and lng, which stay 0.0
     * until setLat and setLng are called.
     */
    public Position(long timestamp, double positionX, double positionY, String surfaceId, int positionQuality, long calcTime, int sequenceNumber, String type, double maxRssi, double beaconXForMaxRssi, double beaconYForMaxRssi, String surfaceIdForMaxRssi, int numberObservedSurfaces ) {
        this.timestamp = timestamp;
        this.positionX = positionX;
        this.positionY = positionY;
        this.surfaceId = surfaceId;
        this.positionQuality = positionQuality;
        this.calcTime = calcTime;
        this.sequenceNumber = sequenceNumber;
        this.type = type;

        this.maxRssi = maxRssi;
        this.beaconXForMaxRssi = beaconXForMaxRssi;
        this.beaconYForMaxRssi = beaconYForMaxRssi;
        this.surfaceIdForMaxRssi = surfaceIdForMaxRssi;
        this.numberObservedSurfaces = numberObservedSurfaces;
    }

    public double getLng() {
        return lng;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getType() {
        return type;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLat() {
        return lat;
    }

    public String getSurfaceId() {
        return surfaceId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Implements GeneratedData by returning the stored value as given; nothing here derives or
     * increments it.
     */
    @Override
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setPosition_quality(int positionQuality) {
        this.positionQuality = positionQuality;
    }

    public int getPosition_quality() {
        return positionQuality;
    }

    public void setCalcTime(long calcTime) {
        this.calcTime = calcTime;
    }

    public long getCalcTime() {
        return calcTime;
    }

    public double getX() {
        return positionX;
    }

    public double getY() {
        return positionY;
    }

    public void setX(double positionX) {
        this.positionX = positionX;
    }

    public void setY(double positionY) {
        this.positionY = positionY;
    }

    public void setMaxRssi(double maxRssi) {
        this.maxRssi = maxRssi;
    }

    public void setBeaconXForMaxRssi(double beaconXForMaxRssi) {
        this.beaconXForMaxRssi = beaconXForMaxRssi;
    }

    public void setBeaconYForMaxRssi(double beaconYForMaxRssi) {
        this.beaconYForMaxRssi = beaconYForMaxRssi;
    }

    public void setSurfaceIdForMaxRssi(String surfaceIdForMaxRssi) {
        this.surfaceIdForMaxRssi = surfaceIdForMaxRssi;
    }

    public void setNumberObservedSurfaces(int numberObservedSurfaces) {
        this.numberObservedSurfaces = numberObservedSurfaces;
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

    public boolean getSend() {
        return send;
    }

    public void setSend(boolean send) {
        this.send = send;
    }

    public boolean getUtilise() {
        return utilise;
    }

    public void setUtilise(boolean utilise) {
        this.utilise = utilise;
    }

    public void setFloor(Integer floor) {
        this.floor = floor;
    }

    public Integer getFloor() {
        return floor;
    }

    /**
     * Builds a new Location on each call from the current field values, with two fixed zeros after
     * floor. type must not be null, because equalsIgnoreCase is called on it. A case-insensitive
     * match with the decoded constant gives LocationType.IPS, and any other value gives GEO.
     */
    public Location getLocation() {
        // The strongest-beacon RSSI and coordinates are passed only when at least one surface was
        // observed. For example, numberObservedSurfaces 0 sends 0.0 for all three, while
        // surfaceIdForMaxRssi is passed unchanged either way.
        boolean valid = numberObservedSurfaces >0 ;
        return new Location(
                positionX,
                positionY,
                lat,
                lng,
                timestamp,
                surfaceId,
                floor,
                0,
                0,
                type.equalsIgnoreCase(Credentials.decode("")) ? LocationType.IPS : LocationType.GEO,
                positionQuality,
                valid ? maxRssi : 0.0d,
                valid ? beaconXForMaxRssi : 0.0d,
                valid ? beaconYForMaxRssi : 0.0d,
                surfaceIdForMaxRssi,
                numberObservedSurfaces);
    }

    @Override
    public String toString() {
        // Output order is type, X, Y, lat, lng, surfaceId, the four strongest-beacon fields,
        // numberObservedSurfaces, one of two decoded strings for utilise, calcTime, timestamp,
        // positionQuality and sequenceNumber. Separators are taken alternately from
        // Location.decode and Credentials.decode, and send and floor are left out.
        return new StringBuilder()
                .append(type)
                .append(Location.decode(""))
                .append(positionX).append(Credentials.decode(""))
                .append(positionY).append(Location.decode(""))
                .append(lat).append(Credentials.decode(""))
                .append(lng).append(Location.decode(""))
                .append(surfaceId).append(Credentials.decode(""))
                .append(maxRssi).append(Location.decode(""))
                .append(beaconXForMaxRssi).append(Credentials.decode(""))
                .append(beaconYForMaxRssi).append(Location.decode(""))
                .append(surfaceIdForMaxRssi).append(Credentials.decode(""))
                .append(numberObservedSurfaces).append(Location.decode(""))
                .append(utilise ? Credentials.decode("") : Location.decode(""))
                .append(calcTime).append(Credentials.decode(""))
                .append(timestamp).append(Location.decode(""))
                .append(positionQuality).append(Credentials.decode(""))
                .append(sequenceNumber).toString();
    }
}
