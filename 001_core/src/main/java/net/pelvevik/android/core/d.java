package net.pelvevik.android.core;

/**
 * Holds a string decoder that the database code calls.
 */
public final class d {

    private d() {
    }

    public static String version1(Object s) {
        return (String) s;
    }
}
