/*
 * Keeps a labelled level reading and its timestamp and renders them as one string. Also offers a
 * static transform that XORs each character with one of two keys, chosen by the character's
 * distance from the end of the string.
 */
package net.pelvevik.android.core.modules;

import net.pelvevik.android.core.Location;

public final class BeaconBatteryLevel {
    private final String label;
    /**
     * level and timestamp stay 0 until their setters run, so toString on a fresh instance shows
     * zeros.
     */
    private int level;
    private long timestamp;

    public BeaconBatteryLevel(final String label) {
        this.label = label;
    }

    public void setLevel(final int level) {
        this.level = level;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(label);
        s.append(BeaconLastSeen.decode(""));
        s.append(level);
        s.append(Location.decode(""));
        s.append(timestamp);
        return s.toString();
    
    }

    /**
     * Casts the argument to String, so any other type throws ClassCastException and null fails at
     * length(). Applying it twice returns the input, because XOR with the same key undoes itself.
     */
    public static String decode(Object s) {
        
        int seed = (2 ^ 5) << 4 ^ (2 ^ 5);
        String str = (String) s;
        s = str;


        char[] chars = new char[str.length()];
        int i = chars.length - 1;

        int mask0 = 4 << 4 ^ (3 ^ 5) << 1;
        int mask1 = (2 ^ 5) << 3 ^ 2;

        // Characters are XOR-ed from the end with two alternating keys
        while (true) {
            // Starting from the last index, even distances from the end use mask1 and odd
            // distances use mask0; for length 3, indices 2 and 0 take mask1 and index 1 takes
            // mask0.
            if (i >= 0) {
                chars[i] = (char) (str.charAt(i) ^ mask1);
                i--;
                if (i < 0) {
                    break;
                }
            } else {
                break;
            }
            chars[i] = (char) (str.charAt(i) ^ mask0);
            i--;
        }

        return new String(chars);
    }

    public static String version1(Object s) {
        return (String) s;
    }
}
