/*
 * Keeps the newest observation time and the latest battery reading for each beacon id parsed from
 * raw scan records. onObservation is the single entry point: it drops records without an id, then
 * updates the battery map and the last-seen map. The two getters turn those maps into lists for
 * reporting.
 */
package net.pelvevik.android.ips;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;
import net.pelvevik.android.core.modules.BeaconLastSeen;

final class BeaconLastSeenTracker {
    private final TimeHandler timeHandler;
    private final Map<String, Long> lastSeenTimes;
    private final Map<String, BeaconBatteryLevel> batteryLevels = new HashMap<>();

    public BeaconLastSeenTracker(TimeHandler timeHandler) {
        lastSeenTimes = new HashMap<>();
        this.timeHandler = timeHandler;
    }

    /**
     * Entries come out in HashMap order, so callers get no ordering guarantee.
     */
    public List<BeaconLastSeen> buildLastSeenList() {
        List<BeaconLastSeen> beaconsLastSeenList = new ArrayList<>();

        for (Map.Entry<String, Long> entry : lastSeenTimes.entrySet()) {
            beaconsLastSeenList.add(new BeaconLastSeen(entry.getKey(), entry.getValue()));
        }

        return beaconsLastSeenList;
    }

    /**
     * A parsed level of -1 means the record has no battery data, and the previous reading is kept.
     * The stored timestamp is the tracker's current time, not the time of the observation.
     */
    private void updateBatteryLevel(byte[] scanRecordBytes, String beaconId) {
        int batteryLevel = BeaconParser.parseBatteryLevel(scanRecordBytes);

        if (batteryLevel != -1) {
            BeaconBatteryLevel beaconBatteryLevel = batteryLevels.get(beaconId);

            if (beaconBatteryLevel == null) {
                beaconBatteryLevel = new BeaconBatteryLevel(beaconId);
            }

            beaconBatteryLevel.setLevel(batteryLevel);
            beaconBatteryLevel.setTimestamp(timeHandler.getCurrentTime());

            batteryLevels.put(beaconId, beaconBatteryLevel);
        }
    }

    public void onObservation(byte[] scanRecordBytes, long receivedTimestamp) {
        String beaconId = BeaconParser.parseId(scanRecordBytes);

        if (beaconId == null) {
            return;
        }

        updateBatteryLevel(scanRecordBytes, beaconId);
        updateLastSeen(beaconId, receivedTimestamp);
    }

    /**
     * A missing entry counts as 0, so only positive timestamps get stored. An older time, such as
     * 900 arriving after 1000, leaves 1000 in place.
     */
    private void updateLastSeen(String encryptedId, long timestamp) {
        Long existingTimestamp = lastSeenTimes.get(encryptedId);

        if (existingTimestamp == null) {
            existingTimestamp = 0L;
        }

        if (timestamp > existingTimestamp) {
            lastSeenTimes.put(encryptedId, timestamp);
        }
    }

    /**
     * The list is new, but its elements are the stored objects, so changing them changes the
     * tracker's state.
     */
    public List<BeaconBatteryLevel> getBatteryLevels() {
        return new ArrayList<>(batteryLevels.values());
    }

}
