/*
 * Keeps persistent state in one private SharedPreferences file, fronted by lazily filled in-memory
 * fields. Getters read the store only while their field is null, so a value that is absent in
 * storage stays null and is looked up again on each call; persist methods set the field and write
 * the store. All storage goes through the private put, get and remove helpers, which open the
 * preferences via getPreferences and turn a missing context or failed lookup into a logged warning
 * and a no-op, null or false. Credentials are kept as JSON text, the snap distance as decimal
 * text, and three flags act as once-only guards.
 */
package net.pelvevik.android.core.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import net.pelvevik.android.core.Configuration;
import net.pelvevik.android.core.Credentials;

import org.json.JSONObject;

/**
 * Manages persistent data.
 */
final class Persistence {

    /**
     * Source of the SharedPreferences and the cache directory; when null, every storage helper
     * logs a warning and does nothing.
     */
    private final Context context;

    /**
     * Each boxed field below is null until loaded from the store, so null means not yet read
     * rather than false or zero.
     */
    private Boolean gpsGenerated;

    private Long settingsTimestamp;

    private Boolean ipsGenerated;

    private Boolean gpsInZoneGenerated;

    private String appKey;

    private String aliasKeys;

    // Cached credentials; read them through getStoredAWSCredentials().
    private AWSCredentials awsCredentials;

    /**
     * Null both before loading and when no distance is stored; passing null to
     * persistMaxSnapDistance deletes the stored text.
     */
    private Double maxSnapDistance;

    /**
     * Construct a persistence module and link it to the supplied Android context.
     *
     * @param context An Android context that can be used for reading and writing persistent data.
     */
    public Persistence(Context context) {
        this.context = context;
    }

    // Application key
    public void persistAppKey(String appKey) {
        // The cache is set before the write, so the new key is returned even if the preferences
        // cannot be opened.
        this.appKey = appKey;
        android.util.Log.i(Configuration.decode(""), Credentials.decode("") + appKey);
        putString(Configuration.decode(""), appKey);
    }

    public String getStoredAppKey() {
        if (appKey == null) {
            appKey = getString(Credentials.decode(""));
        }

        return appKey;
    }

    // AWS Credentials
    public void persistAWSCredentials(AWSCredentials awsCredentials) {
        try {
            // Serializing first means a toJSON failure jumps to the catch before the cache or
            // store is touched; a null argument fails the same way with a NullPointerException,
            // which is only logged.
            String data = awsCredentials.toJSON().toString();

            this.awsCredentials = awsCredentials;

            // Written with commit rather than apply.
            putString(Configuration.decode(""), data, true);

            android.util.Log.i(Credentials.decode(""), Configuration.decode(""));
        } catch (Exception e) {
            android.util.Log.e(Credentials.decode(""), Configuration.decode(""), e);
        }
    }

    public void removeAWSCredentials() {
        remove(Configuration.decode(""));
        // Clearing the cache makes the next getStoredAWSCredentials call go back to storage.
        awsCredentials = null;
    }

    public String getStoredDeviceId() {
        AWSCredentials credentials = getStoredAWSCredentials();
        if (credentials == null) {
            android.util.Log.w(Credentials.decode(""), Configuration.decode(""));
            return null;
        } else {
            return credentials.getDeviceId();
        }
    }

    public AWSCredentials getStoredAWSCredentials() {
        if (awsCredentials == null) {
            String str = getString(Credentials.decode(""));
            if (str == null) {
                return null;
            }

            try {
                // A parse failure returns null and leaves the cache null, so the stored text is
                // parsed again on every later call.
                this.awsCredentials = AWSCredentials.fromJSON(new JSONObject(str));
            } catch (Exception e) {
                android.util.Log.e(Configuration.decode(""), Credentials.decode(""), e);
                return null;
            }
        }

        return awsCredentials;
    }

    // Aliases
    /**
     * Add a key-value pair to the set of stored aliases.
     *
     * @param key   The alias key
     * @param value The alias value stored with the key
     */
    public void persistAlias(String key, String value) {
        // A null store is treated as empty text so the first entry starts the list.
        String storedAliases = getStoredAliases();
        if (storedAliases == null) {
            storedAliases = "";
        }
        final String entryEnd = Credentials.decode("");
        final String entry = key + Configuration.decode("") + value + entryEnd;
        // The terminator is prefixed to both the stored text and the new entry so a match must
        // begin at the start or right after an earlier entry's terminator; an entry that is only
        // the tail of a stored one is still added.
        if (!(entryEnd + storedAliases).contains(entryEnd + entry)) {
            android.util.Log.i(Configuration.decode(""), Credentials.decode("") + entry);
            // Entries are only appended, never replaced, so the same key with a new value becomes
            // a second entry.
            storedAliases += entry;
            putString(Configuration.decode(""), storedAliases);
        } else {
            android.util.Log.i(Credentials.decode(""), Configuration.decode("") + entry);
        }
    }

    public String getStoredAliases() {
        return getString(Credentials.decode(""));
    }

    public void addStoredAliasKey(String aliasKey) {
        if (aliasKeys == null) {
            aliasKeys = getString(Credentials.decode(""));
        }
        // An empty or missing list becomes just the new key, with no leading separator.
        if (aliasKeys == null || aliasKeys.isEmpty()) {
            aliasKeys = aliasKey;
        } else {
            final String separator = Configuration.decode("");
            // Wrapping both sides in the separator matches whole items only, so a key that is a
            // substring of a stored one is still appended.
            if (!(separator + aliasKeys + separator).contains(separator + aliasKey + separator)) {
                aliasKeys += separator + aliasKey;
            }
        }
        // The list is written back even when the key was already present.
        putString(Credentials.decode(""), aliasKeys);
    }

    public void clearAliases() {
        remove(Credentials.decode(""));
    }

    public String getStoredAliasKeys() {
        if (aliasKeys == null) {
            aliasKeys = getString(Configuration.decode(""));
        }

        return aliasKeys;
    }

    // Settings
    public void persistSettingsTimestamp(long newTimestamp) {
        settingsTimestamp = newTimestamp;
        putLong(Credentials.decode(""), newTimestamp);
    }

    public Long getSettingsTimestamp() {
        if (settingsTimestamp == null) {
            // A stored 0 reads back as null, so a zero timestamp is reloaded on each call.
            settingsTimestamp = getLong(Configuration.decode(""));
        }

        return settingsTimestamp;
    }

    // Guards for single generation; each returns true only on the first call
    public boolean ipsGenerated() {
        // If the preferences cannot be opened, getBoolean yields false and putBoolean writes
        // nothing, so the guard still fires once per Persistence instance but fires again after a
        // restart.
        if (ipsGenerated == null) {
            ipsGenerated = getBoolean(Configuration.decode(""));
        }

        if (!ipsGenerated) {
            ipsGenerated = true;
            putBoolean(Credentials.decode(""), true);
            return true;
        } else {
            return false;
        }
    }

    public boolean getIpsGenerated() {
        if (ipsGenerated == null) {
            ipsGenerated = getBoolean(Configuration.decode(""));
        }

        return ipsGenerated;
    }

    public boolean gpsGenerated() {
        if (gpsGenerated == null) {
            gpsGenerated = getBoolean(Credentials.decode(""));
        }

        if (!gpsGenerated) {
            gpsGenerated = true;
            putBoolean(Configuration.decode(""), true);
            return true;
        } else {
            return false;
        }
    }

    public boolean getGpsGenerated() {
        if (gpsGenerated == null) {
            gpsGenerated = getBoolean(Credentials.decode(""));
        }

        return gpsGenerated;
    }

    public boolean gpsInZoneGenerated() {
        if (gpsInZoneGenerated == null) {
            gpsInZoneGenerated = getBoolean(Configuration.decode(""));
        }

        if (!gpsInZoneGenerated) {
            gpsInZoneGenerated = true;
            putBoolean(Credentials.decode(""), true);
            return true;
        } else {
            return false;
        }
    }

    public boolean getGpsInZoneGenerated() {
        if (gpsInZoneGenerated == null) {
            gpsInZoneGenerated = getBoolean(Configuration.decode(""));
        }

        return gpsInZoneGenerated;
    }

    public void persistMaxSnapDistance(Double maxSnapDistance) {
        this.maxSnapDistance = maxSnapDistance;

        // Null deletes the stored entry instead of writing text, so a later read finds nothing.
        if (maxSnapDistance == null) {
            remove(Credentials.decode(""));
        } else {
            // SharedPreferences has no double type, so the value is kept as Double.toString text,
            // which Double.parseDouble reads back to the same value.
            putString(Configuration.decode(""), Double.toString(maxSnapDistance));
        }
    }

    public Double getMaxSnapDistance() {
        if (maxSnapDistance == null) {
            String maxSnapDistanceString = getString(Credentials.decode(""));
            // Malformed stored text makes parseDouble throw NumberFormatException, which is not
            // caught here.
            maxSnapDistance = maxSnapDistanceString == null ? null : Double.parseDouble(maxSnapDistanceString);
        }

        return maxSnapDistance;
    }

    public long getCachedBeaconFileVersion() {
        // A missing key and a stored 0 both arrive as null, so either case returns version 0.
        Long versionNumber = getLong(Configuration.decode(""));
        if (versionNumber != null) {
            return versionNumber;
        }

        return 0;
    }

    public void cacheBeaconFileVersion(long version) {
        putLong(Credentials.decode(""), version);
        android.util.Log.i(Configuration.decode(""), Credentials.decode("") + version);
    }

    public File getCacheDir() { return context.getCacheDir(); }

    /**
     * Every helper calls this on each access rather than caching the preferences object; null
     * signals that storage is unavailable.
     */
    private SharedPreferences getPreferences() {
        if (context == null) {
            android.util.Log.w(Configuration.decode(""), Credentials.decode(""));
            return null;
        }

        try {
            return context.getSharedPreferences(Configuration.decode(""), Context.MODE_PRIVATE);
        } catch (Exception e) {
            android.util.Log.w(Credentials.decode(""), Configuration.decode(""), e);
            return null;
        }
    }

    private void putString(String key, String string) {
        putString(key, string, false);
    }

    private void putString(String key, String string, boolean commit) {
        SharedPreferences prefs = getPreferences();

        if (prefs == null) {
            android.util.Log.w(Configuration.decode(""), Credentials.decode("") + key);
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, string);

        if (commit) {
            // commit writes synchronously on the calling thread and returns after the disk write;
            // apply updates memory at once and writes in the background.
            editor.commit();
        } else {
            editor.apply();
        }
    }

    private void putBoolean(String key, Boolean value) {
        SharedPreferences prefs = getPreferences();

        if (prefs == null) {
            android.util.Log.w(Configuration.decode(""), Credentials.decode("") + key);
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private boolean getBoolean(String key) {
        SharedPreferences prefs = getPreferences();

        if (prefs == null) {
            android.util.Log.w(Configuration.decode(""), Credentials.decode("") + key);
            return false;
        }

        return prefs.getBoolean(key, false);
    }

    private void putLong(String key, Long value) {
        SharedPreferences prefs = getPreferences();

        if (prefs == null) {
            android.util.Log.w(Configuration.decode(""), Credentials.decode("") + key);
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    private Long getLong(String key) {
        SharedPreferences prefs = getPreferences();

        if (prefs == null) {
            android.util.Log.w(Configuration.decode(""), Credentials.decode("") + key);
            return null;
        }

        // The default 0 doubles as the absent marker, so a stored 0 and a missing key both come
        // back as null.
        long value = prefs.getLong(key, 0);

        if (value == 0) {
            return null;
        }

        return value;
    }

    private void remove(String key) {
        remove(key, false);
    }

    private void remove(String key, boolean commit) {
        SharedPreferences prefs = getPreferences();

        if (prefs == null) {
            android.util.Log.w(Configuration.decode(""), Credentials.decode("") + key);
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // A missing key skips the write entirely, and the unused editor is discarded.
        if (prefs.contains(key)) {
            editor.remove(key);
            if (commit) {
                editor.commit();
            } else {
                editor.apply();
            }
        }
    }

    private String getString(String key) {
        SharedPreferences prefs = getPreferences();

        if (prefs == null) {
            android.util.Log.w(Configuration.decode(""), Credentials.decode("") + key);
            return null;
        }

        // The null default is how callers tell an absent key from a stored value.
        return prefs.getString(key, null);
    }

}
