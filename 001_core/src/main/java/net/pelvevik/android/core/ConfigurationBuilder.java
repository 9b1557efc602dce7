package net.pelvevik.android.core;

/**
 * Holds the string decoders that the database code calls.
 */
public final class ConfigurationBuilder {

    private ConfigurationBuilder() {
    }

    public static String decode(Object s) {
        return (String) s;
    }

    public static String version1(Object s) {
        return (String) s;
    }
}
