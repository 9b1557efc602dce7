/*
 * Captures the device and app state as a Room row keyed by device id. It records the model, OS API
 * level, app version code, tracking mode, modules, granted and manifest-declared permissions,
 * stored alias keys, three flags read from Persistence, and whether Bluetooth is on. The Context
 * constructor gathers these values live, while the all-fields constructor rebuilds a stored row.
 * toJson turns a snapshot into nested JSON, and equals and hashCode cover every column.
 */
package net.pelvevik.android.core.internal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.pelvevik.android.core.ForegroundServiceConfig;
import net.pelvevik.android.core.LocationTrackingMode;

import org.json.JSONArray;
import org.json.JSONObject;

@Entity
public final class SDKStatus {
    @PrimaryKey
    @NonNull
    private final String deviceId;

    @ColumnInfo(name = "deviceModel")
    private final String deviceModel;

    @ColumnInfo(name = "deviceOs")
    private final String deviceOs;

    @ColumnInfo(name = "osVersion")
    private final String osVersion;

    @ColumnInfo(name = "sdkVersion")
    private final String sdkVersion;

    /**
     * Not final because the Context constructor assigns it inside a try block; it stays 0 when the
     * package lookup fails.
     */
    @ColumnInfo(name = "buildVersion")
    private int buildVersion;

    @ColumnInfo(name = "Mode")
    private final String mode;

    @ColumnInfo(name = "modules")
    private final Set<String> modules;

    /**
     * In the Context constructor, manifestEntries and aliasKeys can remain null, while
     * userPermissions is always non-null once that constructor ends.
     */
    @ColumnInfo(name = "userPermissions")
    private Set<String> userPermissions;

    @ColumnInfo(name = "manifestEntries")
    private Set<String> manifestEntries;

    @ColumnInfo(name = "aliasKeys")
    private Set<String> aliasKeys;

    @ColumnInfo(name = "ipsGenerated")
    private final boolean ipsGenerated;

    @ColumnInfo(name = "gpsGenerated")
    private final boolean gpsGenerated;

    @ColumnInfo(name = "gpsInZoneGenerated")
    private final boolean gpsInZoneGenerated;

    @ColumnInfo(name = "bluetooth")
    private final boolean bluetooth;

    @Ignore
    public SDKStatus(Context context, LocationTrackingMode mode, Set<String> modules, String deviceId, Persistence persistence) {
        this.deviceId = deviceId;

        deviceOs = "";
        osVersion = Integer.toString(Build.VERSION.SDK_INT);
        sdkVersion = "";

        // String.replace swaps every occurrence of the first decoded text in the model name, not
        // only the first one.
        deviceModel = Build.MODEL.replace(decode(""), ForegroundServiceConfig.decode(""));

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            buildVersion = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        this.mode = mode.name();
        this.modules = new HashSet<>(modules);

        // The stored keys are one string split on a decoded separator, which split treats as a
        // regular expression. Set.of returns an immutable set and throws IllegalArgumentException
        // if the split yields a duplicate. With nothing stored, aliasKeys stays null.
        final String storedAliasKeys = persistence.getStoredAliasKeys();
        if (storedAliasKeys != null) {
            this.aliasKeys = Set.of(storedAliasKeys.split(decode("")));
        }

        ipsGenerated = persistence.getIpsGenerated();
        gpsGenerated = persistence.getGpsGenerated();
        gpsInZoneGenerated = persistence.getGpsInZoneGenerated();

        // manifestEntries becomes the subset of nine fixed names that the app declares as
        // requested permissions. It is created lazily, so it stays null when none match or when
        // the package lookup fails.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            List<String> entries = Arrays.asList(packageInfo.requestedPermissions);
            String[] requiredPermissions = {
                    ForegroundServiceConfig.decode(""),
                    decode(""),
                    ForegroundServiceConfig.decode(""),
                    decode(""),
                    ForegroundServiceConfig.decode(""),
                    decode(""),
                    ForegroundServiceConfig.decode(""),
                    decode(""),
                    ForegroundServiceConfig.decode("")
            };

            for (String permission : requiredPermissions) {
                if (entries.contains(permission)) {
                    if (manifestEntries == null) {
                        manifestEntries = new HashSet<>();
                    }
                    manifestEntries.add(permission);
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
        }

        // Only names from requiredPermissions() that the runtime check reports as granted are
        // recorded; denied ones are simply absent from the set.
        Set<String> permissions = requiredPermissions();
        if (userPermissions == null) {
            userPermissions = new HashSet<>();
        }

        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                userPermissions.add(permission);
            }
        }

        // On API 33 and above, one permission is checked and, if granted, an entry taken from the
        // other decoder is added. Below 33, an entry is added with no runtime check at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, decode("")) == PackageManager.PERMISSION_GRANTED) {
                userPermissions.add(ForegroundServiceConfig.decode(""));
            }
        } else {
            userPermissions.add(decode(""));
        }

        // bluetooth is true only when an adapter exists and is fully on; the turning-on,
        // turning-off and off states, or a device with no adapter, all give false.
        final BluetoothAdapter adapter = ((BluetoothManager) context.getApplicationContext().getSystemService(ForegroundServiceConfig.decode(""))).getAdapter();
        bluetooth = adapter != null && adapter.getState() == BluetoothAdapter.STATE_ON;
    }

    /**
     * Used by Room to rebuild a row. It assigns every argument as given with no copying, so any
     * set may be null here, unlike after the Context constructor.
     */
    public SDKStatus(@NonNull String deviceId, String deviceModel, String deviceOs, String osVersion, String sdkVersion, int buildVersion, String mode, Set<String> modules, Set<String> userPermissions, Set<String> manifestEntries, Set<String> aliasKeys, boolean ipsGenerated, boolean gpsGenerated, boolean gpsInZoneGenerated, boolean bluetooth) {
        this.deviceId = deviceId;
        this.deviceModel = deviceModel;
        this.deviceOs = deviceOs;
        this.osVersion = osVersion;
        this.sdkVersion = sdkVersion;
        this.buildVersion = buildVersion;
        this.mode = mode;
        this.modules = modules;
        this.userPermissions = userPermissions;
        this.manifestEntries = manifestEntries;
        this.aliasKeys = aliasKeys;

        this.ipsGenerated = ipsGenerated;
        this.gpsGenerated = gpsGenerated;
        this.gpsInZoneGenerated = gpsInZoneGenerated;

        this.bluetooth = bluetooth;
    }

    /**
     * Always holds two fixed entries plus a pair picked by API level: above R, that is API 31 and
     * up, one pair is added, otherwise the other pair. Because it is a set, repeated names
     * collapse.
     */
    @NonNull
    private static Set<String> requiredPermissions() {
        Set<String> permissions = new HashSet<>();
        permissions.add(decode(""));
        permissions.add(ForegroundServiceConfig.decode(""));

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            permissions.add(decode(""));
            permissions.add(ForegroundServiceConfig.decode(""));
        } else {
            permissions.add(decode(""));
            permissions.add(ForegroundServiceConfig.decode(""));
        }

        return permissions;
    }

    @NonNull
    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceOs() {
        return deviceOs;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public int getBuildVersion() {
        return buildVersion;
    }

    public String getMode() {
        return mode;
    }

    public Set<String> getModules() {
        return modules;
    }

    public Set<String> getUserPermissions() {
        return userPermissions;
    }

    public Set<String> getManifestEntries() {
        return manifestEntries;
    }

    public Set<String> getAliasKeys() {
        return aliasKeys;
    }

    public boolean isIpsGenerated() {
        return ipsGenerated;
    }

    public boolean isGpsGenerated() {
        return gpsGenerated;
    }

    public boolean isGpsInZoneGenerated() {
        return gpsInZoneGenerated;
    }

    public boolean isBluetooth() {
        return bluetooth;
    }

    /**
     * Builds the top-level object from the identity fields and nested objects for modules,
     * manifest entries, alias keys and the generated-data flags, then adds a permissions block two
     * levels deep. Any exception not caught by an inner try makes the method log and return an
     * empty JSONObject instead of a partial one.
     */
    public JSONObject toJson() {
        JSONObject statusJson = new JSONObject();
        JSONObject jsonModules = new JSONObject();
        JSONObject dataGenerated = new JSONObject();
        JSONObject permissionsPresent = new JSONObject();
        JSONObject permissions = new JSONObject();

        JSONArray presentArray = new JSONArray();
        JSONArray aliasesArray = new JSONArray();

        try {
            dataGenerated.put(decode(""), ipsGenerated);
            dataGenerated.put(ForegroundServiceConfig.decode(""), gpsGenerated);
            dataGenerated.put(decode(""), gpsInZoneGenerated);

            // Each module name is lowercased and stored as a key mapped to true, so names
            // differing only in case collapse into one key.
            for (String module : modules) {
                jsonModules.put(module.toLowerCase(), true);
            }

            if (manifestEntries != null) {
                for (String entry : manifestEntries) {
                    presentArray.put(entry);
                }
            }

            // Iterating a null aliasKeys throws, and this inner catch turns that into an empty
            // aliases array instead of failing the whole status.
            try {
                for (String key : aliasKeys) {
                    aliasesArray.put(key);
                }
            } catch (Exception e) {
            }

            // buildVersion is sent as a string, for example 412 becomes "412", and mode is
            // lowercased.
            statusJson.put(ForegroundServiceConfig.decode(""), deviceId)
                    .put(decode(""), deviceModel)
                    .put(ForegroundServiceConfig.decode(""), deviceOs)
                    .put(decode(""), osVersion)
                    .put(ForegroundServiceConfig.decode(""), buildVersion + "")
                    .put(decode(""), sdkVersion)
                    .put(ForegroundServiceConfig.decode(""), mode.toLowerCase())
                    .put(decode(""), jsonModules)
                    .put(ForegroundServiceConfig.decode(""), presentArray)
                    .put(decode(""), aliasesArray)
                    .put(ForegroundServiceConfig.decode(""), dataGenerated);

            // permissionsPresent is attached before it is filled; org.json keeps the object
            // reference, so the later puts still appear in statusJson.
            statusJson.put(decode(""), permissionsPresent);
            permissionsPresent.put("", permissions);

            // Permission flags are written as the strings "true" or "false". Each flag has its own
            // try, so a failure such as a null userPermissions from the Room constructor logs and
            // writes a fallback value for that flag while the others are still attempted.
            try {
                permissions.put(ForegroundServiceConfig.decode(""), userPermissions.contains((decode(""))) + "");
            } catch (Exception e) {
                android.util.Log.i(ForegroundServiceConfig.decode(""), decode(""));
                permissions.put(ForegroundServiceConfig.decode(""), decode(""));
            }

            try {
                permissions.put(ForegroundServiceConfig.decode(""), (userPermissions.contains(decode("")) && userPermissions.contains(ForegroundServiceConfig.decode(""))) + "");
            } catch (Exception e) {
                android.util.Log.i(decode(""), ForegroundServiceConfig.decode(""));
                permissions.put(decode(""), ForegroundServiceConfig.decode(""));
            }

            // True when either of two permission pairs is fully granted; one complete pair is
            // enough.
            try {
                permissions.put(decode(""), ((userPermissions.contains(ForegroundServiceConfig.decode("")) && userPermissions.contains((decode(""))))
                        || (userPermissions.contains(ForegroundServiceConfig.decode("")) && userPermissions.contains(decode("")))) + "");
            } catch (Exception e) {
                android.util.Log.i(ForegroundServiceConfig.decode(""), decode(""));
                permissions.put(ForegroundServiceConfig.decode(""), decode(""));
            }
        } catch (Exception ex) {
            android.util.Log.e(ForegroundServiceConfig.decode(""), decode(""));
            return new JSONObject();
        }
        return statusJson;
    }

    /**
     * Compares the primitive columns first so mismatches return early, then the rest with
     * Objects.equals, which treats two nulls as equal; sets compare by contents.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof SDKStatus)) return false;

        SDKStatus status = (SDKStatus) o;

        if (buildVersion != status.buildVersion) return false;

        if (ipsGenerated != status.ipsGenerated)
            return false;

        if (gpsGenerated != status.gpsGenerated)
            return false;

        if (gpsInZoneGenerated != status.gpsInZoneGenerated)
            return false;

        return Objects.equals(deviceId, status.deviceId)
                && Objects.equals(deviceModel, status.deviceModel)
                && Objects.equals(deviceOs, status.deviceOs)
                && Objects.equals(osVersion, status.osVersion)
                && Objects.equals(sdkVersion, status.sdkVersion)
                && Objects.equals(mode, status.mode)
                && Objects.equals(modules, status.modules)
                && Objects.equals(userPermissions, status.userPermissions)
                && Objects.equals(manifestEntries, status.manifestEntries)
                && Objects.equals(aliasKeys, status.aliasKeys)
                && Objects.equals(bluetooth, status.bluetooth);
    }

    @Override
    public int hashCode() {
        // Hashes the same fifteen columns that equals compares, which keeps the two consistent.
        return Objects.hash(deviceId, deviceModel, deviceOs, osVersion, sdkVersion, buildVersion, mode, modules, userPermissions, manifestEntries, aliasKeys, ipsGenerated, gpsGenerated, gpsInZoneGenerated, bluetooth);
    }

    // Decodes an obfuscated string by XOR-ing its characters from the end with two alternating keys
    public static String decode(Object s) {
        final int xor1 = (3 ^ 5) << 3 ^ (3 ^ 5);
        String str = (String) s;
        char[] res = new char[str.length()];
        int strLength = res.length - 1;
        int code = 4 << 4 ^ 1;

        // Walks indices from last to first, applying code to the last character, xor1 to the one
        // before, and so on. For a length of 3, index 2 uses code, index 1 uses xor1 and index 0
        // uses code, and then the break ends the loop. The argument must be a String, or the cast
        // throws.
        while (strLength >= 0) {
            int strLength2 = strLength;
            strLength = strLength - 1;
            res[strLength2] = (char) (str.charAt(strLength2) ^ code);
            if (strLength < 0) {
                break;
            }
            int strLength3 = strLength;
            strLength = strLength - 1;
            res[strLength3] = (char) (str.charAt(strLength3) ^ xor1);
        }
        return new String(res);
    }

    /**
     * Returns the argument cast to String unchanged; a non-String argument throws
     * ClassCastException.
     */
    public static String version1(Object s) {
        return (String) s;
    }

    public static String unscramble(Object s) {
        return (String) s;
    }
}
