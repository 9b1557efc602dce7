/*
 * Collects beacon sightings into two concurrent maps keyed by beacon id: the newest sighting time
 * per id from Eddystone or iBeacon observations, and the latest readable battery level per
 * iBeacon. Callers feed scans through the observation methods and read snapshots through the
 * getters, while latestBt is stored and returned as given.
 */
package net.pelvevik.android.ips;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.pelvevik.android.core.modules.BeaconBatteryLevel;
import net.pelvevik.android.core.modules.BeaconLastSeen;

final class BeaconMonitor {

  private final Map<String, Long> lastSeenById;

  private final Map<String, BeaconBatteryLevel> batteryLevels = new ConcurrentHashMap<>();

  private long latestBt;

  public BeaconMonitor() {
    lastSeenById = new ConcurrentHashMap<>();
  }

  public void setLatestBt(long latestBt) {
    this.latestBt = latestBt;
  }

  public void eddystoneObservation(String instanceId, long timestamp) {
    if (instanceId != null) {
      recordLastSeen(instanceId, timestamp);
    }
  }

  public void iBeaconObservation(byte[] advertising, long currentTimeMillis) {
    // A null id means no iBeacon id could be parsed, and then neither map changes.
    String uuid = BeaconHelper.getIBeaconIdFromScanData(advertising);
    if (uuid != null) {
      recordLastSeen(uuid, currentTimeMillis);
      // Unlike the last-seen map, this replaces the stored level whatever its timestamp.
      recordBatteryLevel(uuid, BeaconParser.getBatteryLevel(advertising), currentTimeMillis);
    }
  }

  // Keeps the latest battery level read for each beacon; -1 means none could be read.
  private void recordBatteryLevel(String id, int level, long timestamp) {
    if (level != -1) {
      BeaconBatteryLevel batteryLevel = new BeaconBatteryLevel(id);
      batteryLevel.setLevel(level);
      batteryLevel.setTimestamp(timestamp);
      batteryLevels.put(id, batteryLevel);
    }
  }

  // Keeps only the most recent timestamp seen for each beacon id.
  private void recordLastSeen(String id, long timestamp) {
    Long lastSeen = lastSeenById.get(id);
    // Treating an unseen id as 0 means the first positive timestamp is stored, while a timestamp
    // of 0 or below is never stored.
    if (lastSeen == null) lastSeen = 0L;

    if (timestamp > lastSeen) {
      lastSeenById.put(id, timestamp);
    }
  }

  public List<BeaconLastSeen> getLastSeen() {
    // Builds a new list on each call, in the map's unspecified iteration order.
    List<BeaconLastSeen> result = new ArrayList<>();
    for (Map.Entry<String, Long> entry : lastSeenById.entrySet()) {
      result.add(new BeaconLastSeen(entry.getKey(), entry.getValue()));
    }
    return result;
  }

  public List<BeaconBatteryLevel> getBeaconBatteryLevels() {
    // Copies the values so that later updates to the map do not change the returned list.
    return new ArrayList<>(batteryLevels.values());
  }

  public long getLatestBt() {
    return latestBt;
  }
}
