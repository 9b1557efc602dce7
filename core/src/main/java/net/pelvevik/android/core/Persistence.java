/*
 * Persists the app key, device ID, auth token, alias lists, three once-only flags and a settings
 * timestamp, each behind a lazily filled field. Setters update the field first and then queue the
 * write, so later getters on the same instance see the new value without touching storage. Aliases
 * are read from storage on every call, while alias keys are cached. Every helper opens the same
 * SharedPreferences file, so all keys share one namespace.
 */
package net.pelvevik.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Caches values in memory in front of the "PelveVik" SharedPreferences file. A null field
 * means not loaded yet.
 */
class Persistence {
    /**
     * A key missing from storage leaves its field null, so the getter asks storage again on the
     * next call.
     */
    private String storedAppKey, storedDeviceId, storedActiveAPIResponse, storedAuthToken, storedAliasKeys;
    private Boolean ipsGenerated, gpsGenerated, gpsInZoneGenerated;
    private Long settingsTimestamp, beaconsTimestamp, surfaceTimestamp, zonesTimestamp;

    public void persistAppKey(Context context, String key) {
        storedAppKey = key;
        Log.i("Persistence", "Persisting app key: " + key);
        persist(context, "appKey", key);
    }

    public String getStoredAppKey(Context context) {
        if (storedAppKey == null) {
            storedAppKey = loadStringFromStorage(context, "appKey");
        }

        return storedAppKey;
    }

    public void persistDeviceId(Context context, String deviceId) {
        storedDeviceId = deviceId;
        persist(context, "deviceId", deviceId);
    }

    public String getStoredDeviceId(Context context) {
        if (storedDeviceId == null) {
            storedDeviceId = loadStringFromStorage(context, "deviceId");
        }

        return storedDeviceId;
    }

    /**
     * Clearing the field forces the next getStoredDeviceId to reload, and since the key has
     * already been removed it returns null.
     */
    public void removeDeviceId(Context context) {
        storedDeviceId = null;
        remove(context, "deviceId");
    }

    public void persistAlias(Context context, String key, String value) {
        String buffer = getStoredAliases(context);
        if (buffer == null) {
            buffer = "";
        }

        String newLine = key + "," + value + ";";

        // Prefixing ';' makes a match start at an entry boundary: buffer "a,1;b,2;" already holds
        // "b,2;" and is left alone, but "ab,2;" does not match "b,2;".
        if (!(";" + buffer).contains(";" + newLine)) {
            Log.i("Persistence", "Adding new alias to buffer " + newLine);
            buffer = buffer + newLine;
            // Aliases have no cached field, so only storage is updated.
            persist(context, "aliases", buffer);
        } else {
            Log.i("Persistence", "Alias was already persisted in buffer " + newLine);
        }
    }

    public String getStoredAliases(Context context) {
        return loadStringFromStorage(context, "aliases");
    }

    public String getStoredAliasKeys(Context context) {
        if (storedAliasKeys == null) {
            storedAliasKeys = loadStringFromStorage(context, "aliasKeys");
        }

        return storedAliasKeys;
    }

    public void addStoredAliasKey(Context context, String newAliasKey) {
        if (storedAliasKeys == null) {
            storedAliasKeys = loadStringFromStorage(context, "aliasKeys");
        }

        // An empty stored list is treated like a missing one, so the new key does not get a
        // leading comma.
        if (storedAliasKeys == null || storedAliasKeys.isEmpty()) {
            storedAliasKeys = newAliasKey;
        } else if (!("," + storedAliasKeys + ",").contains("," + newAliasKey + ",")){
            storedAliasKeys = storedAliasKeys + "," + newAliasKey;
        }

        // Written even when the list did not change.
        persist(context, "aliasKeys", storedAliasKeys);
    }

    public boolean ipsGenerated(Context context) {
        if (ipsGenerated == null) {
            ipsGenerated = loadBooleanFromStorage(context, "ipsGenerated");
        }

        // Returns true only on the first call while the stored flag is false, then records true so
        // later calls return false; e.g. first call with nothing stored gives true, the next gives
        // false.
        if (!ipsGenerated) {
            ipsGenerated = true;
            persist(context, "ipsGenerated", true);
            return true;
        }

        return false;
    }

    /**
     * Reads the flag without setting it.
     */
    public boolean getIpsGenerated(Context context) {
        if (ipsGenerated == null) {
            ipsGenerated = loadBooleanFromStorage(context, "ipsGenerated");
        }

        return ipsGenerated;
    }

    public boolean gpsGenerated(Context context) {
        if (gpsGenerated == null) {
            gpsGenerated = loadBooleanFromStorage(context, "gpsGenerated");
        }

        if (!gpsGenerated) {
            gpsGenerated = true;
            persist(context, "gpsGenerated", true);
            return true;
        }

        return false;
    }

    public boolean getGpsGenerated(Context context) {
        if (gpsGenerated == null) {
            gpsGenerated = loadBooleanFromStorage(context, "gpsGenerated");
        }

        return gpsGenerated;
    }

    public boolean gpsInZoneGenerated(Context context) {
        if (gpsInZoneGenerated == null) {
            gpsInZoneGenerated = loadBooleanFromStorage(context, "gpsInZoneGenerated");
        }

        if (!gpsInZoneGenerated) {
            gpsInZoneGenerated = true;
            persist(context, "gpsInZoneGenerated", true);
            return true;
        }

        return false;
    }

    public boolean getGpsInZoneGenerated(Context context) {
        if (gpsInZoneGenerated == null) {
            gpsInZoneGenerated = loadBooleanFromStorage(context, "gpsInZoneGenerated");
        }

        return gpsInZoneGenerated;
    }

    /**
     * Only storage holds aliases, so there is no field to clear.
     */
    public void clearAliases(Context context) {
        remove(context, "aliases");
    }

    public void persistAuthToken(Context context, String token) {
        storedAuthToken = token;
        Log.i("Persistence", "Persisting auth token");
        persist(context, "authToken", token);
    }

    public String getStoredAuthToken(Context context) {
        if (storedAuthToken == null) {
            storedAuthToken = loadStringFromStorage(context, "authToken");
        }

        return storedAuthToken;
    }

    public void removeAuthToken(Context context) {
        storedAuthToken = null;
        remove(context, "authToken");
    }

    public void persistSettingsTimestamp(Context context, long timestamp) {
        settingsTimestamp = timestamp;
        persist(context, "settingsTimestamp", timestamp);
    }

    public Long getSettingsTimestamp(Context context) {
        if (settingsTimestamp == null) {
            // A stored 0 loads as null, so a timestamp of 0 reads the same as never set.
            settingsTimestamp = loadLongFromStorage(context, "settingsTimestamp");
        }

        return settingsTimestamp;

    }

    // Persist helper methods
    private void persist(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences("PelveVik", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background
        // without reporting errors.
        editor.apply();
    }

    private void persist(Context context, String key, Long value) {
        SharedPreferences preferences = context.getSharedPreferences("PelveVik", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    private void persist(Context context, String key, Boolean value) {
        SharedPreferences preferences = context.getSharedPreferences("PelveVik", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    // Storage load helper methods
    private String loadStringFromStorage(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences("PelveVik", Context.MODE_PRIVATE);
        return preferences.getString(key, null);
    }

    private Long loadLongFromStorage(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences("PelveVik", Context.MODE_PRIVATE);
        long result = preferences.getLong(key, 0);
        // getLong returns the default 0 for a missing key, so 0 serves as the marker for absent.
        if (result == 0) {
            return null;
        } else {
            return result;
        }
    }

    private boolean loadBooleanFromStorage(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences("PelveVik", Context.MODE_PRIVATE);
        // A missing flag reads as false, which lets the once-only methods return true on first
        // use.
        return preferences.getBoolean(key, false);
    }

    // Remove helper
    private void remove(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences("PelveVik", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Once the key is removed, later loads return their default.
        editor.remove(key);
        editor.apply();
    }
}
