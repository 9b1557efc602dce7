/*
 * Pairs a beacon's RFID string with a timestamp and prints them as one line; also carries static
 * string helpers used across the module.
 */
package net.pelvevik.android.core.modules;

import androidx.annotation.NonNull;

public final class BeaconLastSeen {

    private final String beaconRFID;
    private final long timestamp;

    public BeaconLastSeen(String beaconRFID, long timestamp) {
        this.beaconRFID = beaconRFID;
        this.timestamp = timestamp;
    }

    @NonNull
    @Override
    public String toString() {
        // The RFID comes first and the timestamp last, with a separator from Beacon between them.
        return beaconRFID + Beacon.unscramble("") + timestamp;
    }

    // XORs characters from the end, alternating between two keys
    public static String unscramble(final Object s) {
        final int seed = 1 << 3 ^ 4;
        // A non-String argument fails here with ClassCastException; null passes the cast but fails
        // at length().
        String value = (String)s;
        int length = value.length();
        char[] chars = new char[length];
        final int evenKey = (3 ^ 5) << 3 ^ (3 ^ 5);
        final int oddKey = (3 ^ 5) << 4 ^ 2 << 1;
        // Moving down two at a time, the last character and every second one before it take
        // oddKey, and the rest take evenKey; for length 3, indexes 2 and 0 use oddKey and index 1
        // uses evenKey.
        for (int index = length - 1; index >= 0; ) {
            chars[index] = (char) (value.charAt(index) ^ oddKey);
            int next = index - 1;
            if (next < 0) {
                break;
            }
            chars[next] = (char) (value.charAt(next) ^ evenKey);
            index = next - 1;
        }
        return new String(chars);
    }

    /**
     * Returns the argument itself as a String, with no change.
     */
    public static String decode(Object s) {
        return (String) s;
    }

    public static String version1(Object s) {
        return (String) s;
    }
}
