package net.pelvevik.android.ips;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Reads beacon ids out of scan data, and turns hex strings and UUIDs into the bytes that the scan
 * filters match on.
 */
final class BeaconHelper {

    // An Eddystone-UID frame: frame type, tx power, 10 namespace bytes, 6 instance bytes
    private static final byte EDDYSTONE_UID_FRAME = 0x00;
    /**
     * The instance is bytes 12 to 17, after the frame type, the tx power and the 10 namespace
     * bytes at 2 to 11.
     */
    private static final int EDDYSTONE_INSTANCE_START = 12;
    private static final int EDDYSTONE_INSTANCE_END = 18;

    private BeaconHelper() {
    }

    /**
     * @return the iBeacon id in the advertised bytes, or null if they hold no iBeacon
     */
    static String getIBeaconIdFromScanData(final byte[] scanData) {
        return BeaconParser.parseBeacon(scanData);
    }

    /**
     * @param serviceData the Eddystone service data of a scan record
     * @return the instance id of an Eddystone-UID frame in hex, or null for any other frame
     */
    static String getEddystoneIdFromScanData(final byte[] serviceData) {
        // Returns null for null data, for fewer than 18 bytes, or for any frame type other than
        // UID.
        if (serviceData == null || serviceData.length < EDDYSTONE_INSTANCE_END
                || serviceData[0] != EDDYSTONE_UID_FRAME) {
            return null;
        }
        final StringBuilder id = new StringBuilder();
        for (int i = EDDYSTONE_INSTANCE_START; i < EDDYSTONE_INSTANCE_END; i++) {
            // The & 0xff mask keeps negative bytes from sign-extending, so each byte prints as
            // exactly two digits. Six bytes give 12 characters.
            id.append(String.format("%02x", serviceData[i] & 0xff));
        }
        return id.toString();
    }

    /**
     * @return the bytes that each pair of hex digits stands for
     */
    static byte[] hexStringToByteArray(final String hex) {
        // An odd length drops the last digit. A non-hex pair throws NumberFormatException, and a
        // null string throws NullPointerException.
        final byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * @return the 16 bytes of the UUID, most significant first
     */
    static byte[] getBytesFromUUID(final UUID uuid) {
        // ByteBuffer writes big-endian by default, so the bytes come out in the order of the
        // UUID's printed form.
        return ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits())
                .array();
    }
}
