/*
 * SDKStatus is a Room entity keyed by deviceId that holds one snapshot of a device's app and SDK
 * state, with a JSON form for reporting it. It is filled either by the all-fields constructor and
 * setters, or by the Context constructor, which reads build values, the package's requested
 * permissions, granted runtime permissions, flags and alias keys from Persistence, and the
 * Bluetooth adapter state. toJson then reads the fields back into a nested object whose permission
 * values are derived from the userPermissions set. toJson needs modules, manifestEntries and mode
 * to be non-null, or it returns an empty object.
 */
package net.pelvevik.android.core;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entity used to track and store the state of the app's SDK instance
 */
@Entity
public class SDKStatus {
    /**
     * Primary key, so Room keeps one row per device identifier; the Context constructor fills it
     * from userId.
     */
    @PrimaryKey
    @NonNull
    private String deviceId;
    @ColumnInfo(name = "deviceModel")
    private String deviceModel;
    @ColumnInfo(name = "deviceOs")
    private String deviceOs;
    @ColumnInfo(name = "osVersion")
    private String osVersion;
    @ColumnInfo(name = "sdkVersion")
    private String sdkVersion;
    @ColumnInfo(name = "buildVersion")
    private int buildVersion;
    /**
     * The column name is "Mode" with a capital M, unlike the other columns, so queries must use
     * that exact spelling.
     */
    @ColumnInfo(name = "Mode")
    private String mode;
    @ColumnInfo(name = "modules")
    private Set<String> modules;
    @ColumnInfo(name = "userPermissions")
    private Set<String> userPermissions;
    @ColumnInfo(name = "manifestEntries")
    private Set<String> manifestEntries;
    @ColumnInfo(name = "aliasKeys")
    private Set<String> aliasKeys;
    /**
     * The three position flags are copied from Persistence by the Context constructor and reported
     * under "positionsGenerated" by toJson.
     */
    @ColumnInfo(name = "ipsGenerated")
    private boolean ipsGenerated;
    @ColumnInfo(name = "gpsGenerated")
    private boolean gpsGenerated;
    @ColumnInfo(name = "gpsInZoneGenerated")
    private boolean gpsInZoneGenerated;
    /**
     * True only when the adapter was in STATE_ON when the snapshot was taken; toJson does not
     * include this value.
     */
    @ColumnInfo(name = "bluetooth")
    private boolean bluetooth;

    /**
     * Default constructor
     */
    public SDKStatus() {
    }

    /**
     * Constructor setting every field
     *
     * @param deviceId            An identifier for the device
     * @param deviceModel         The Android device model name
     * @param deviceOs            String denoting the Android platform
     * @param osVersion           The Android OS version number
     * @param sdkVersion          The version of the library running on the device.
     * @param buildVersion        Android app build number
     * @param mode                The last filter mode activated un the device
     * @param modules             The Modules present (include) in the application
     * @param userPermissions     The status os some of the application that require explicit approval from the user to be used by it.
     * @param manifestEntries     Entries regarding the manifest file of the app. (i.e. specially needed permissions for location, bluethooth...)
     * @param aliasKeys           The keys set through the setAlias() API call
     * @param ipsGenerated        Indicates if IPS locations have been generated
     * @param gpsGenerated        Indicates if GPS locations have been generated
     * @param gpsInZoneGenerated  Indicates if GPSinZones location events have been generated
     * @param bluetooth           Whether the Bluetooth adapter is turned on
     */
    public SDKStatus(
            @NonNull String deviceId,
            String deviceModel,
            String deviceOs,
            String osVersion,
            String sdkVersion,
            int buildVersion,
            String mode,
            Set<String> modules,
            Set<String> userPermissions,
            Set<String> manifestEntries,
            Set<String> aliasKeys,
            boolean ipsGenerated,
            boolean gpsGenerated,
            boolean gpsInZoneGenerated,
            boolean bluetooth
    ) {
        // The set arguments are stored as given, not copied, so later changes to the caller's sets
        // show through this object.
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
     * Constructor that extracts some of the parameters from the Android context. Android-specific.
     *
     * @param context       The Android context
     * @param mode          The workflow mode state
     * @param moduleNames   Set containing the names of the modules included.
     * @param userId        The device identifier
     * @param store         The persistence store
     */
    public SDKStatus(Context context, Mode mode, Set<String> moduleNames, String userId, Persistence store){
        this.deviceId = userId;
        this.deviceOs = "android";
        // The API level is stored as a decimal string, for example SDK_INT 33 becomes "33".
        this.osVersion = Integer.toString(Build.VERSION.SDK_INT);
        // The library version is a fixed literal here rather than read from the package.
        this.sdkVersion = "2.1.1";
        // Spaces in the model name become hyphens, for example "A B C" becomes "A-B-C".
        this.deviceModel = Build.MODEL.replace(" ", "-");

        // Extract build version number
        try {
            // Flags 0 asks only for basic package info. If the lookup fails, buildVersion keeps
            // the int default of 0.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            this.buildVersion = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Ignored
        }

        // Stores the enum constant's name; toJson lowercases it for output.
        this.mode = mode.name();
        // Copies the caller's names into a new set, so the caller's set is not shared.
        this.modules = new HashSet(moduleNames);

        // When nothing is stored, aliasKeys stays null; toJson then writes an empty "aliasKeysSet"
        // array.
        String aliases = store.getStoredAliasKeys(context);
        if (aliases != null)
            this.aliasKeys = Set.of(aliases.split(","));

        this.ipsGenerated = store.getIpsGenerated(context);
        this.gpsGenerated = store.getGpsGenerated(context);
        this.gpsInZoneGenerated = store.getGpsInZoneGenerated(context);

        // Manifest entries
        try {
            // GET_PERMISSIONS fills requestedPermissions with every permission the manifest
            // declares.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            List<String> permissions = Arrays.asList(packageInfo.requestedPermissions);
            String[] requiredEntries = {
                    "android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.BLUETOOTH",
                    "android.permission.BLUETOOTH_ADMIN",
                    "android.permission.BLUETOOTH_SCAN",
                    "android.permission.BLUETOOTH_CONNECT",
                    "android.permission.FOREGROUND_SERVICE",
                    "android.permission.FOREGROUND_SERVICE_LOCATION",
                    "android.permission.INTERNET",
            };
            // Keeps only the entries that appear both in this list and in the manifest. The set is
            // created on the first match, so it stays null when none match.
            for (String entry : requiredEntries) {
                if (permissions.contains(entry)) {
                    if (this.manifestEntries == null)
                        this.manifestEntries = new HashSet<>();

                    this.manifestEntries.add(entry);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Ignored
        }

        // Runtime permissions
        Set<String> requiredPermissions = getRequiredPermissions();
        // The check runs against the set from getRequiredPermissions, which differs by API level.
        // Only granted permissions are added, so the set records grants and not refusals.
        for (String perm : requiredPermissions){
            if (ActivityCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED){
                if (userPermissions == null)
                    userPermissions = new HashSet<>();

                userPermissions.add(perm);
            }
        }

        // Guarantees a non-null set before the notification step adds to it, even when no runtime
        // permission was granted.
        if (userPermissions == null)
            userPermissions = new HashSet<>();

        // Android notifications permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            // From API 33 the entry is added only when the user granted it. Below 33 it is always
            // added, so toJson reports "notifications" as "true" there.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED){
                userPermissions.add("android.permission.POST_NOTIFICATIONS");
            }
        } else {
            // Not required before Android 13 (SDK 33)
            userPermissions.add("android.permission.POST_NOTIFICATIONS");
        }

        // The system service is taken from the application context rather than the given context.
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // bluetooth is true only when the adapter reports STATE_ON; turning-on and turning-off
        // states, and a device without an adapter, count as off.
        final BluetoothAdapter adapter = bluetoothManager.getAdapter();
        bluetooth = adapter != null && adapter.getState() == BluetoothAdapter.STATE_ON;
    }

    /**
     * Always holds four names: coarse and fine location, plus two Bluetooth permissions chosen by
     * API level. For example, SDK 31 gives BLUETOOTH_SCAN and BLUETOOTH_CONNECT, and SDK 30 (R)
     * gives BLUETOOTH and BLUETOOTH_ADMIN.
     */
    @NonNull
    private static Set<String> getRequiredPermissions() {
        Set<String> requiredPermissions = new HashSet<>();
        // Check location permissions
        requiredPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        requiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

        // Check for bluetooth permissions
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            requiredPermissions.add(Manifest.permission.BLUETOOTH_SCAN);
            requiredPermissions.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        else {
            requiredPermissions.add(Manifest.permission.BLUETOOTH);
            requiredPermissions.add(Manifest.permission.BLUETOOTH_ADMIN);
        }
        return requiredPermissions;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setDeviceId(@NonNull String deviceID) {
        this.deviceId = deviceID;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceOs(String deviceOs) {
        this.deviceOs = deviceOs;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setBuildVersion(int buildVersion) {
        this.buildVersion = buildVersion;
    }

    /**
     * Takes a plain string, unlike the Context constructor's enum. A null mode makes toJson fall
     * back to an empty object.
     */
    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setModules(Set<String> modules) {
        this.modules = modules;
    }

    public void setUserPermissions(Set<String> userPermissions) {
        this.userPermissions = userPermissions;
    }

    public void setManifestEntries(Set<String> manifestEntries) {
        this.manifestEntries = manifestEntries;
    }

    public void setAliasKeys(Set<String> aliasKeys) {
        this.aliasKeys = aliasKeys;
    }

    public void setIpsGenerated(boolean ipsGenerated) {
        this.ipsGenerated = ipsGenerated;
    }

    public void setGpsGenerated(boolean gpsGenerated) {
        this.gpsGenerated = gpsGenerated;
    }

    public void setGpsInZoneGenerated(boolean gpsInZoneGenerated) {
        this.gpsInZoneGenerated = gpsInZoneGenerated;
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

    /**
     * Returns the stored set itself, so a caller that changes it changes this status and its hash.
     */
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SDKStatus)) return false;
        SDKStatus sdkStatus = (SDKStatus) o;
        // Compares all fifteen fields, and the sets by content, so two snapshots are equal only
        // when every value matches.
        return buildVersion == sdkStatus.buildVersion && ipsGenerated == sdkStatus.ipsGenerated && gpsGenerated == sdkStatus.gpsGenerated && gpsInZoneGenerated == sdkStatus.gpsInZoneGenerated && Objects.equals(deviceId, sdkStatus.deviceId) && Objects.equals(deviceModel, sdkStatus.deviceModel) && Objects.equals(deviceOs, sdkStatus.deviceOs) && Objects.equals(osVersion, sdkStatus.osVersion) && Objects.equals(sdkVersion, sdkStatus.sdkVersion) && Objects.equals(mode, sdkStatus.mode) && Objects.equals(modules, sdkStatus.modules) && Objects.equals(userPermissions, sdkStatus.userPermissions) && Objects.equals(manifestEntries, sdkStatus.manifestEntries) && Objects.equals(aliasKeys, sdkStatus.aliasKeys) && Objects.equals(bluetooth, sdkStatus.bluetooth);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, which keeps equal objects at equal hashes.
        // Mutating any field after putting the object into a hash-based collection moves it to a
        // different hash.
        return Objects.hash(deviceId, deviceModel, deviceOs, osVersion, sdkVersion, buildVersion, mode, modules, userPermissions, manifestEntries, aliasKeys, ipsGenerated, gpsGenerated, gpsInZoneGenerated, bluetooth);
    }

    /**
     * Generate a JSONOBject representing this status
     *
     * @return The JSONObject
     */
    public JSONObject toJson(){
        // The output nests objects, for example
        // {"includedModules":{"core":true},"positionsGenerated":{"ips":false,...},"userRuntimePermissions":{"android":{"location":"true",...}}}.
        JSONObject json = new JSONObject();
        JSONObject modulesJson = new JSONObject();
        JSONObject positionsJson = new JSONObject();
        JSONObject permissionsJson = new JSONObject();
        JSONObject androidPersJson = new JSONObject();
        JSONArray manifestJson = new JSONArray();
        JSONArray aliasKeysJson = new JSONArray();
        try {
            positionsJson.put("ips", ipsGenerated);
            positionsJson.put("gps", gpsGenerated);
            positionsJson.put("gpsInZone", gpsInZoneGenerated);

            // Module names become lowercase keys mapped to true, so "Core" and "core" collapse
            // into one key. A null modules set throws here and the outer catch returns an empty
            // object.
            for (String s : modules) {
                modulesJson.put(s.toLowerCase(), true);
            }

            // A null manifestEntries throws here as well, which sends the whole call to the outer
            // catch.
            for (String s : manifestEntries){
                manifestJson.put(s);
            }

            // This inner try is what lets a null aliasKeys end as an empty array instead of
            // aborting the whole object.
            try {
                for (String s : aliasKeys){
                    aliasKeysJson.put(s);
                }
            } catch (Exception e) {
                // Ignored
            }

            // buildVersion is written as a string, for example 42 becomes "42", and mode is
            // lowercased; a null mode throws and reaches the outer catch.
            json.put("deviceId", deviceId)
                    .put("deviceModel", deviceModel)
                    .put("os", deviceOs)
                    .put("osVersion", osVersion)
                    .put("buildVersion", buildVersion + "")
                    .put("libraryVersion", sdkVersion)
                    .put("mode", mode.toLowerCase())
                    .put("includedModules", modulesJson)
                    .put("manifestEntries", manifestJson)
                    .put("aliasKeysSet", aliasKeysJson)
                    .put("positionsGenerated", positionsJson);

            // The permissions object is attached before it is filled. The later puts still appear
            // in the result because the parent holds the same object.
            json.put("userRuntimePermissions", permissionsJson);
            permissionsJson.put("android", androidPersJson);

            try {
                // The values are the strings "true" or "false", not JSON booleans. A null
                // userPermissions throws inside this try and the catch writes "false".
                androidPersJson.put("notifications", String.valueOf(userPermissions.contains("android.permission.POST_NOTIFICATIONS")));
            } catch (Exception e){
                Log.i("STATUS", "Notifications permission not found");
                androidPersJson.put("notifications", "false");
            }

            try {
                // Location counts as granted only when both coarse and fine are in the set. With
                // only coarse granted, the value is "false".
                androidPersJson.put("location", String.valueOf(userPermissions.contains("android.permission.ACCESS_COARSE_LOCATION") && userPermissions.contains("android.permission.ACCESS_FINE_LOCATION")));
            } catch (Exception e) {
                Log.i("STATUS", "Fine location permission not found");
                androidPersJson.put("location", "false");
            }

            try{
                // nearbyDevices is "true" when both Bluetooth permissions of the device's OS version
                // (BLUETOOTH and BLUETOOTH_ADMIN, or BLUETOOTH_SCAN and BLUETOOTH_CONNECT) are in the set.
                androidPersJson.put("nearbyDevices", String.valueOf(
                        (userPermissions.contains("android.permission.BLUETOOTH") &&
                        userPermissions.contains("android.permission.BLUETOOTH_ADMIN")) ||
                        (userPermissions.contains("android.permission.BLUETOOTH_SCAN") &&
                        userPermissions.contains("android.permission.BLUETOOTH_CONNECT"))
                ));
            } catch (Exception e) {
                // Reached when userPermissions is null; the key is still written, with "false".
                Log.i("STATUS", "Nearby devices permission not found");
                androidPersJson.put("nearbyDevices", "false");
            }

        } catch (Exception e) {
            // Any failure outside the inner tries discards the partly built object.
            Log.e("STATUS", "Error converting device status into JSON");

            // Callers receive an empty object rather than partial data, so an empty result signals
            // a conversion failure.
            return new JSONObject();
        }


        return json;
    }

    /**
     * Bluetooth has its own accessors, placed after toJson, and is compared in equals and hashCode
     * but never serialized by toJson.
     */
    public boolean isBluetooth() {
        return bluetooth;
    }

    public void setBluetooth(boolean bluetooth) {
        this.bluetooth = bluetooth;
    }
}
