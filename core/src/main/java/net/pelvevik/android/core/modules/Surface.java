/*
 * Describes a surface stored as a Room row, with a geographic origin, a floor and optional
 * correction, scaling and bounds values. Its lat and lng scales are the lengths in metres of one
 * degree of latitude and longitude at the origin's latitude, worked out from cosine series and
 * cached in two fields that Room does not store. Either getter fills both caches whenever one of
 * them is null, and changing the origin latitude clears the latitude cache so that the next call
 * works both out again. Equality and hashing use only the identity and origin fields.
 */
package net.pelvevik.android.core.modules;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.Objects;

@Entity
public final class Surface {

    /**
     * Coefficients for computing the length of one degree of latitude and longitude.
     */
    private static final double latLengthBase = 111132.95255;
    /**
     * These terms use the cosine of 2, 4 and 6 times the latitude and shrink quickly, so the base
     * term sets most of the result.
     */
    private static final double latLengthCos2Coefficient = -559.84957;
    private static final double latLengthCos4Coefficient = 1.17514;
    private static final double latLengthCos6Coefficient = -0.0023;

    /**
     * The longitude series scales the cosine of the latitude and adds smaller terms at 3, 5 and 7
     * times the latitude, so it falls to about zero at the poles.
     */
    private static final double lngLengthBase = 111412.87733;
    private static final double lngLengthCos3Coefficient = -93.50412;
    private static final double lngLengthCos5Coefficient = 0.11774;
    private static final double lngLengthCos7Coefficient = -0.000165;

    /**
     * The surface id is the primary key and must not be null.
     */
    @PrimaryKey @NonNull private String surfaceId;
    @ColumnInfo(name = "name") private String name;
    @ColumnInfo(name = "originLat") private double originLat;
    @ColumnInfo(name = "originLng") private double originLng;
    @ColumnInfo(name = "appKey") private String appKey;
    @ColumnInfo(name = "floor") private @Nullable Integer floor;
    @ColumnInfo(name = "geoConversion") private boolean geoConversion;
    @ColumnInfo(name = "xCorrectionScale") private Double xCorrectionScale;
    @ColumnInfo(name = "yCorrectionScale") private Double yCorrectionScale;
    @ColumnInfo(name = "type") private String type;
    @ColumnInfo(name = "versions") private @Nullable Integer versions;
    @ColumnInfo(name = "zoom") private @Nullable Integer zoom;
    @ColumnInfo(name = "maxX") private @Nullable Double maxX;
    @ColumnInfo(name = "minY") private @Nullable Double minY;
    @ColumnInfo(name = "xScalingFactor") private @Nullable Double xScalingFactor;
    @ColumnInfo(name = "yScalingFactor") private @Nullable Double yScalingFactor;
    @Ignore private Double lngScale;
    @Ignore private Double latScale;

    public Surface(@NonNull String surfaceId, String name, double originLat, double originLng,
                   String appKey, @Nullable Integer floor, boolean geoConversion,
                   Double xCorrectionScale, Double yCorrectionScale, String type,
                   @Nullable Integer versions, @Nullable Integer zoom, @Nullable Double maxX,
                   @Nullable Double minY, @Nullable Double xScalingFactor,
                   @Nullable Double yScalingFactor) {
        this.surfaceId = surfaceId;
        this.name = name;
        this.originLat = originLat;
        this.originLng = originLng;
        this.appKey = appKey;
        this.floor = floor;
        this.geoConversion = geoConversion;
        this.xCorrectionScale = xCorrectionScale;
        this.yCorrectionScale = yCorrectionScale;
        this.type = type;
        this.versions = versions;
        this.zoom = zoom;
        this.maxX = maxX;
        this.minY = minY;
        this.xScalingFactor = xScalingFactor;
        this.yScalingFactor = yScalingFactor;
    }

    public double getOriginLat() {
        return originLat;
    }

    public String getName() {
        return name;
    }

    /**
     * The check covers both caches, so a cleared latitude value also brings a fresh longitude
     * value, and the pair always comes from the same origin latitude.
     */
    public Double getLatScale() {
        if (latScale == null || lngScale == null) {
            latScale = computeLatLengthMeters();
            lngScale = computeLngLengthMeters();
        }
        return latScale;
    }

    /**
     * Uses the same lazy rule as getLatScale, so whichever getter runs first fills both.
     */
    public Double getLngScale() {
        if (latScale == null || lngScale == null) {
            latScale = computeLatLengthMeters();
            lngScale = computeLngLengthMeters();
        }
        return lngScale;
    }

    public double getOriginLng() {
        return originLng;
    }

    public String getAppKey() {
        return appKey;
    }

    @Nullable
    public Integer getFloor() {
        return floor;
    }

    public boolean isGeoConversion() {
        return geoConversion;
    }

    public Double getXCorrectionScale() {
        return xCorrectionScale;
    }

    public Double getYCorrectionScale() {
        return yCorrectionScale;
    }

    public String getType() {
        return type;
    }

    @Nullable
    public Integer getVersions() {
        return versions;
    }

    @Nullable
    public Integer getZoom() {
        return zoom;
    }

    @Nullable
    public Double getMaxX() {
        return maxX;
    }

    @Nullable
    public Double getMinY() {
        return minY;
    }

    @Nullable
    public Double getXScalingFactor() {
        return xScalingFactor;
    }

    @Nullable
    public Double getYScalingFactor() {
        return yScalingFactor;
    }

    @NonNull
    public String getSurfaceId() {
        return surfaceId;
    }

    public void setXCorrectionScale(Double xCorrectionScale) {
        this.xCorrectionScale = xCorrectionScale;
    }

    public void setFloor(@Nullable Integer floor) {
        this.floor = floor;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setGeoConversion(boolean geoConversion) {
        this.geoConversion = geoConversion;
    }

    public void setSurfaceId(@NonNull String surfaceId) {
        this.surfaceId = surfaceId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOriginLat(double originLat) {
        this.originLat = originLat;
        // the degree lengths depend on the latitude, so they are worked out again
        this.latScale = null;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The caches are left alone here, because both degree lengths depend only on originLat.
     */
    public void setOriginLng(double originLng) {
        this.originLng = originLng;
    }

    public void setYCorrectionScale(Double yCorrectionScale) {
        this.yCorrectionScale = yCorrectionScale;
    }

    public void setVersions(@Nullable Integer versions) {
        this.versions = versions;
    }

    public void setZoom(@Nullable Integer zoom) {
        this.zoom = zoom;
    }

    public void setMaxX(@Nullable Double maxX) {
        this.maxX = maxX;
    }

    public void setMinY(@Nullable Double minY) {
        this.minY = minY;
    }

    public void setXScalingFactor(@Nullable Double xScalingFactor) {
        this.xScalingFactor = xScalingFactor;
    }

    public void setYScalingFactor(@Nullable Double yScalingFactor) {
        this.yScalingFactor = yScalingFactor;
    }

    //
    // Equals override
    //

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Surface surface = (Surface) o;
        // Only seven fields are compared; surfaces that differ just in type, zoom, bounds or
        // scaling values count as equal. Double.compare treats NaN as equal to NaN and tells 0.0
        // apart from -0.0.
        return Double.compare(surface.originLat, originLat) == 0 &&
                Double.compare(surface.originLng, originLng) == 0 &&
                geoConversion == surface.geoConversion &&
                surfaceId.equals(surface.surfaceId) &&
                name.equals(surface.name) &&
                appKey.equals(surface.appKey) &&
                Objects.equals(floor, surface.floor);
    }

    //
    // Hashcode override
    //

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal surfaces get equal hashes;
        // Objects.hash also copes with a null floor.
        return Objects.hash(surfaceId, name, originLat, originLng, appKey, floor,
                geoConversion);
    }

    /**
     * Compute length in meters of one degree of latitude at the surface's origin.
     */
    private double computeLatLengthMeters() {
        // Latitude is in degrees and is turned into radians by PI / 180. At latitude 0 every
        // cosine is 1, so the result is 111132.95255 - 559.84957 + 1.17514 - 0.0023 = 110574.27582
        // m; at latitude 90 the signs of the 2 and 6 terms flip, giving 111693.97956 m.
        return latLengthBase
                + latLengthCos2Coefficient * Math.cos(originLat * 2 * Math.PI / 180.0)
                + latLengthCos4Coefficient * Math.cos(originLat * 4 * Math.PI / 180.0)
                + latLengthCos6Coefficient * Math.cos(originLat * 6 * Math.PI / 180.0);
    }

    /**
     * Compute length in meters of one degree of longitude at the surface's origin.
     */
    private double computeLngLengthMeters() {
        // At latitude 0 the result is 111412.87733 - 93.50412 + 0.11774 - 0.000165 = 111319.490785
        // m; at latitude 90 every cosine of an odd multiple of 90 degrees is about 0, so the
        // length is about 0.
        return lngLengthBase * Math.cos(originLat * Math.PI / 180.0)
                + lngLengthCos3Coefficient * Math.cos(originLat * 3 * Math.PI / 180.0)
                + lngLengthCos5Coefficient * Math.cos(originLat * 5 * Math.PI / 180.0)
                + lngLengthCos7Coefficient * Math.cos(originLat * 7 * Math.PI / 180.0);
    }

    /**
     * Returns the argument itself as a String; anything that is not a String fails with
     * ClassCastException.
     */
    public static String decode(Object s) {
        return (String) s;
    }

    public static String version1(Object s) {
        return (String) s;
    }
}
