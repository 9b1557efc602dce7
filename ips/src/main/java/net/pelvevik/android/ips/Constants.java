/*
 * Build-wide flags, plus the string decoder used for service names, actions and log text across
 * the module.
 */
package net.pelvevik.android.ips;

public final class Constants {
    public static final String BUILD_TYPE = "release";

    public static final boolean DEBUG = false;

    public static final String PACKAGE_NAME = "net.pelvevik.android.ips";

    /**
     * XORs each character while walking from the end: the last character with 8, the one before it
     * with 5, and so on alternately. For a length of 3, indexes 2, 1 and 0 use 8, 5 and 8.
     * Applying it twice returns the input.
     */
    public static String decode(Object object) {
        int mixedKey = 5 << 4 ^ (3 << 2 ^ 3);
        String text = (String) object;
        int length = text.length();
        char[] c = new char[length];
        int secondKey = 5;
        int index = length - 1;
        int firstKey = 1 << 3;

        // Walk backwards, alternating between the two keys
        for (; index >= 0; ) {
            c[index] = (char) (text.charAt(index) ^ firstKey);
            index--;
            if (index < 0) break;
            c[index] = (char) (text.charAt(index) ^ secondKey);
            index--;
        }

        return new String(c);
    }

}
