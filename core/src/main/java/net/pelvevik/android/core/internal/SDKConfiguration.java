/*
 * Groups the settings, the beacon, geo zone, surface and path segment lists, and an optional
 * maximum snap distance into one object. The constructor is package-private, so only code in this
 * package creates instances, while the public setters let any caller replace a whole list later.
 * Lists are stored and returned by reference with no copying, so a change made through one
 * reference is seen by every holder of the object.
 */
package net.pelvevik.android.core.internal;

import java.util.List;

import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.GeoZone;
import net.pelvevik.android.core.modules.PathSegment;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Surface;

/**
 * SDKConfiguration - Configuration info.
 */
public final class SDKConfiguration {

    private Settings settings;

    private List<Beacon> beacons;

    private List<GeoZone> zones;

    private List<Surface> surfaces;

    private List<PathSegment> pathSegments;

    /**
     * Boxed Double that may be null; callers must check it before unboxing it to a double.
     */
    private Double maxSnapDistance;

    /**
     * Takes every field at once and assigns each argument as given, including nulls.
     */
    SDKConfiguration(Settings settings,
                     List<Beacon> beacons,
                     List<GeoZone> zones,
                     List<Surface> surfaces,
                     List<PathSegment> pathSegments,
                     Double maxSnapDistance) {
        this.settings = settings;
        this.beacons = beacons;
        this.zones = zones;
        this.surfaces = surfaces;
        this.pathSegments = pathSegments;
        this.maxSnapDistance = maxSnapDistance;
    }

    public void setSurfaces(List<Surface> surfaces) {
        this.surfaces = surfaces;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public void setMaxSnapDistance(Double maxSnapDistance) {
        this.maxSnapDistance = maxSnapDistance;
    }

    public void setBeacons(List<Beacon> beacons) {
        this.beacons = beacons;
    }

    public Double getMaxSnapDistance() {
        return maxSnapDistance;
    }

    /**
     * Get list of surfaces
     */
    public List<Surface> getSurfaces() {
        return surfaces;
    }

    /**
     * Get list of path segments
     */
    public List<PathSegment> getPathSegments() {
        return pathSegments;
    }

    /**
     * Get list of geo zones
     */
    public List<GeoZone> getZones() {
        return zones;
    }

    public void setZones(List<GeoZone> zones) {
        this.zones = zones;
    }

    public void setPathSegments(List<PathSegment> pathSegments) {
        this.pathSegments = pathSegments;
    }

    /**
     * Get list of beacon
     */
    public List<Beacon> getBeacons() {
        return beacons;
    }
}
