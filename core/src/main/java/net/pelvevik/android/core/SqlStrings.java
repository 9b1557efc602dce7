package net.pelvevik.android.core;

/**
 * Holds a string decoder that the database code calls.
 */
public final class SqlStrings {

    private SqlStrings() {
    }

    /**
     * This only casts: a non-String argument throws ClassCastException, and null comes back as
     * null.
     */
    public static String decode(Object s) {
        return (String) s;
    }
}
