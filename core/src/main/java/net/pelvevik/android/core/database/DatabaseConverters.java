/*
 * Room type converters that store string sets, string lists and booleans as single text columns
 * and read them back. Collections are joined with a separator from Location.version1 and split
 * with one from ForegroundServiceConfig.version1; both values are computed outside this class.
 */
package net.pelvevik.android.core.database;

import androidx.room.TypeConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.pelvevik.android.core.ForegroundServiceConfig;
import net.pelvevik.android.core.Location;

public final class DatabaseConverters {

    /**
     * Returns "" for a null or empty set; HashSet iteration order is unspecified, so element order
     * in the stored text can differ between calls.
     */
    @TypeConverter
    public static String fromHashSet(Set<String> hashSet) {
        if (hashSet == null || hashSet.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (String source : hashSet) {
            sb.append(source).append(Location.version1(""));
        }

        // The final substring removes exactly one character, which is the last appended separator
        // only when that separator is one character long.
        String logSourcesString = sb.toString();
        if (logSourcesString.isEmpty()) {
            return "";
        }

        // Drop the trailing separator
        return logSourcesString.substring(0, logSourcesString.length() - 1);
    }

    @TypeConverter
    public static boolean toBoolean(String value) {
        // Returns false for null or any text other than the marker, since equals with a null
        // argument is false.
        return ForegroundServiceConfig.version1("").equals(value);
    }

    @TypeConverter
    public static String fromBoolean(boolean bool) {
        return bool ? ForegroundServiceConfig.version1("") : Location.version1("");
    }

    @TypeConverter
    public static List<String> fromString(String source) {
        // Null or empty text yields null rather than an empty list, so an empty list stored as ""
        // reads back as null.
        if (source == null || source.isEmpty()) {
            return null;
        }

        // split treats its argument as a regular expression and drops trailing empty strings;
        // copying into an ArrayList makes the result resizable.
        return new ArrayList<>(Arrays.asList(source.split(ForegroundServiceConfig.version1(""))));
    }

    @TypeConverter
    public static String fromArrayList(List<String> arrayList) {
        if (arrayList == null || arrayList.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (String source : arrayList) {
            sb.append(source).append(Location.version1(""));
        }

        String logSourcesString = sb.toString();
        if (logSourcesString.isEmpty()) {
            return "";
        }

        // Drop the trailing separator
        return logSourcesString.substring(0, logSourcesString.length() - 1);
    }

    @TypeConverter
    public static Set<String> fromStringToSet(String source) {
        if (source == null || source.isEmpty()) {
            return null;
        }

        // Duplicate entries in the stored text collapse into one element.
        return new HashSet<>(Arrays.asList(source.split(ForegroundServiceConfig.version1(""))));
    }

    public static String version1(Object s) {
        // A non-String argument throws ClassCastException, while null passes through as null.
        return (String) s;
    }
}
