/*
 * Feeds hand-built iBeacon advertisement bytes to the beacon monitor and checks what it records:
 * one entry per beacon holding its newest timestamp and battery level, nothing when a header byte
 * differs, and a parse that ends when a length byte of 0xff comes before the header.
 */
package net.pelvevik.android.ips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class BeaconMonitorTest {

    private static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    // Flags, then the iBeacon manufacturer data (major 1, minor 2), then a battery level of 85
    private static byte[] iBeaconAdvertisement() {
        final byte[] data = new byte[31];
        final int[] head = {0x02, 0x01, 0x06, 0x1a, 0xff, 0x4c, 0x00, 0x02, 0x15};
        for (int i = 0; i < head.length; i++) {
            data[i] = (byte) head[i];
        }
        // The 16 UUID bytes fill indices 9 to 24, right after the nine header bytes.
        final byte[] uuid = BeaconHelper.getBytesFromUUID(java.util.UUID.fromString(UUID));
        System.arraycopy(uuid, 0, data, 9, 16);
        data[26] = 1;
        data[28] = 2;
        data[29] = (byte) 0xc5;
        data[30] = 85;
        return data;
    }

    @Test
    public void anIBeaconSightingKeepsItsNewestTimestampAndBatteryLevel() {
        final BeaconMonitor monitor = new BeaconMonitor();

        // The older timestamp arrives second, so keeping 2000 shows the monitor keeps the newest
        // sighting, not the latest call.
        monitor.iBeaconObservation(iBeaconAdvertisement(), 2000L);
        monitor.iBeaconObservation(iBeaconAdvertisement(), 1000L);

        final List<?> lastSeen = monitor.getLastSeen();
        assertEquals(1, lastSeen.size());
        // The expected text joins uuid, major, minor and timestamp with no separators.
        assertEquals(UUID + "1" + "2" + "2000", lastSeen.get(0).toString());

        monitor.iBeaconObservation(iBeaconAdvertisement(), 3000L);
        assertEquals(UUID + "12" + "3000", monitor.getLastSeen().get(0).toString());

        final List<?> batteryLevels = monitor.getBeaconBatteryLevels();
        assertEquals(1, batteryLevels.size());
        // The battery entry puts 85, the last byte of the advertisement, between minor and
        // timestamp, and carries the 3000 of the newest sighting.
        assertEquals(UUID + "12" + "85" + "3000", batteryLevels.get(0).toString());
    }

    @Test
    public void bytesWithoutAnIBeaconHeaderRecordNothing() {
        final BeaconMonitor monitor = new BeaconMonitor();
        final byte[] data = iBeaconAdvertisement();
        data[5] = 0x4d; // another company than Apple

        monitor.iBeaconObservation(data, 1000L);

        assertTrue(monitor.getLastSeen().isEmpty());
        assertTrue(monitor.getBeaconBatteryLevels().isEmpty());
    }

    /**
     * The 5 s timeout turns a parse that never finishes into a failure instead of a hang.
     */
    @Test(timeout = 5000)
    public void aLengthByteOf255BeforeTheHeaderEndsTheSearch() {
        final BeaconMonitor monitor = new BeaconMonitor();
        final byte[] data = iBeaconAdvertisement();
        data[0] = (byte) 0xff;

        monitor.iBeaconObservation(data, 1000L);

        assertTrue(monitor.getLastSeen().isEmpty());
    }
}
