package net.pelvevik.android.core.modules;

import java.util.List;

/**
 * Helper class for encapsulating a {@link List} of {@link Beacon}s.
 */
public final class Beacons implements Transferable {

  private final List<Beacon> beaconList;

  public Beacons(List<Beacon> beaconList) {
    // The list is stored as given, not copied, so later changes by the caller show through here;
    // final fixes only the reference.
    this.beaconList = beaconList;
  }

  public List<Beacon> getBeaconList() {
    return beaconList;
  }
}
