package net.pelvevik.android.ips;

/**
 * Holds a string decoder that BeaconParser calls.
 */
final class StringDecoder {

    private StringDecoder() {
    }

    static String decode(Object s) {
        // The cast throws ClassCastException for a non-String and passes null through.
        return (String) s;
    }
}
