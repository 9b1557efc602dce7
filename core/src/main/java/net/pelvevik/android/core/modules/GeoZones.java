package net.pelvevik.android.core.modules;

import java.util.List;

/**
 * Helper class for encapsulating a {@link List} of {@link GeoZone}s.
 */
public final class GeoZones implements Transferable {

  private final List<GeoZone> zoneList;

  public List<GeoZone> getZoneList() {
    return zoneList;
  }

  public GeoZones(List<GeoZone> zoneList) {
    // Stores the caller's list itself, so additions or removals made elsewhere appear in
    // getZoneList.
    this.zoneList = zoneList;
  }
}
