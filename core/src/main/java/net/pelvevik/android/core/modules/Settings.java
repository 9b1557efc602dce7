/*
 * Holds one row of per-app settings as a Room entity keyed by appKey, with every other field
 * stored in the column named by its ColumnInfo annotation. Values come in through the single
 * constructor and are then read or replaced through plain getters and setters. No method checks a
 * value or fills in a default, so any boxed field may be null and callers must unbox with care.
 * toString joins the field values with separators supplied by other classes.
 */
package net.pelvevik.android.core.modules;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.List;

/**
 * Room maps this class to a table, and since no tableName is given, the table takes the class
 * name.
 */
@Entity
public final class Settings {
    /**
     * Identifies the row, so two Settings with equal appKey describe the same stored record. Room
     * needs a primary key to be non-null, which the NonNull annotation declares.
     */
    @PrimaryKey
    @NonNull
    private String appKey;

    /**
     * Boxed types keep null distinct from false or zero, so an unset value can be stored and read
     * back as unset.
     */
    @ColumnInfo(name = "debugEnabled")
    private Boolean debugEnabled;

    /**
     * Room can store a List column only through a TypeConverter, so one must be in scope for this
     * field, beaconNIDs and debugDeviceIdList.
     */
    @ColumnInfo(name = "beaconUUIDs")
    private List<String> beaconUUIDs;

    @ColumnInfo(name = "beaconNIDs")
    private List<String> beaconNIDs;

    @ColumnInfo(name = "debugDeviceIdList")
    private List<String> debugDeviceIdList;

    @ColumnInfo(name = "active")
    private Boolean active;

    @ColumnInfo(name = "pollingFrequency")
    private Integer pollingFrequency;

    @ColumnInfo(name = "sendRawData")
    private Boolean sendRawData;

    @ColumnInfo(name = "sendPositionData")
    private Boolean sendPositionData;

    @ColumnInfo(name = "sendBeaconBatteryLevel")
    private Boolean sendBeaconBatteryLevel;

    @ColumnInfo(name = "startingTx")
    private Double startingTx;

    @ColumnInfo(name = "geoEnabled")
    private Boolean geoEnabled;

    @ColumnInfo(name = "geoMediumFrequency")
    private Integer geoMediumFrequency;

    @ColumnInfo(name = "geoHighFrequency")
    private Integer geoHighFrequency;

    @ColumnInfo(name = "minBeaconCount")
    private Integer minBeaconCount;

    @ColumnInfo(name = "minObsCount")
    private Integer minObsCount;

    /**
     * Room can build rows through this constructor because its parameter names match the field
     * names. The parameter order differs from the field order: debugDeviceIdList comes before
     * pollingFrequency and active. Positional callers must therefore follow this signature, not
     * the field list.
     */
    public Settings(@NonNull final String appKey,
                    final Boolean debugEnabled,
                    final List<String> debugDeviceIdList,
                    final Integer pollingFrequency,
                    final Boolean active,
                    final List<String> beaconUUIDs,
                    final List<String> beaconNIDs,
                    final Boolean sendRawData,
                    final Boolean sendPositionData,
                    final Boolean sendBeaconBatteryLevel,
                    final Double startingTx,
                    final Boolean geoEnabled,
                    final Integer geoMediumFrequency,
                    final Integer geoHighFrequency,
                    final Integer minBeaconCount,
                    final Integer minObsCount) {
        // References are stored as given and the lists are not copied, so later changes to a
        // caller's list show up in this object.
        this.appKey = appKey;
        this.debugEnabled = debugEnabled;
        this.debugDeviceIdList = debugDeviceIdList;
        this.pollingFrequency = pollingFrequency;
        this.active = active;
        this.beaconUUIDs = beaconUUIDs;
        this.beaconNIDs = beaconNIDs;
        this.sendRawData = sendRawData;
        this.sendPositionData = sendPositionData;
        this.sendBeaconBatteryLevel = sendBeaconBatteryLevel;
        this.startingTx = startingTx;
        this.geoEnabled = geoEnabled;
        this.geoMediumFrequency = geoMediumFrequency;
        this.geoHighFrequency = geoHighFrequency;
        this.minBeaconCount = minBeaconCount;
        this.minObsCount = minObsCount;
    }

    @NonNull
    public String getAppKey() {
        return appKey;
    }

    /**
     * Replacing the key changes which row this object maps to when it is saved.
     */
    public void setAppKey(@NonNull final String appKey) {
        this.appKey = appKey;
    }

    public Boolean getDebugEnabled() {
        return debugEnabled;
    }

    public void setDebugEnabled(final Boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this object; the same holds
     * for the other list getters.
     */
    public List<String> getBeaconUUIDs() {
        return beaconUUIDs;
    }

    /**
     * Accepts null and any list without checks; a null list is stored as null.
     */
    public void setBeaconUUIDs(final List<String> beaconUUIDs) {
        this.beaconUUIDs = beaconUUIDs;
    }

    public List<String> getDebugDeviceIdList() {
        return debugDeviceIdList;
    }

    public void setDebugDeviceIdList(final List<String> debugDeviceIdList) {
        this.debugDeviceIdList = debugDeviceIdList;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(final Boolean active) {
        this.active = active;
    }

    public Integer getPollingFrequency() {
        return pollingFrequency;
    }

    public void setPollingFrequency(final Integer pollingFrequency) {
        this.pollingFrequency = pollingFrequency;
    }

    public List<String> getBeaconNIDs() {
        return beaconNIDs;
    }

    public void setBeaconNIDs(final List<String> beaconNIDs) {
        this.beaconNIDs = beaconNIDs;
    }

    public Boolean getSendRawData() {
        return sendRawData;
    }

    public void setSendRawData(final Boolean sendRawData) { this.sendRawData = sendRawData; }

    public Boolean getSendPositionData() {
        return sendPositionData;
    }

    public void setSendPositionData(final Boolean sendPositionData) { this.sendPositionData = sendPositionData; }

    public Boolean getSendBeaconBatteryLevel() {
        return sendBeaconBatteryLevel;
    }

    public void setSendBeaconBatteryLevel(final Boolean sendBeaconBatteryLevel) { this.sendBeaconBatteryLevel = sendBeaconBatteryLevel; }

    public Double getStartingTx() {
        return startingTx;
    }

    public void setStartingTx(final Double startingTx) { this.startingTx = startingTx; }

    public Boolean getGeoEnabled() {
        return geoEnabled;
    }

    public void setGeoEnabled(final Boolean geoEnabled) {
        this.geoEnabled = geoEnabled;
    }

    public Integer getGeoMediumFrequency() {
        return geoMediumFrequency;
    }

    public void setGeoMediumFrequency(final Integer geoMediumFrequency) {
        this.geoMediumFrequency = geoMediumFrequency;
    }

    public Integer getGeoHighFrequency() {
        return geoHighFrequency;
    }

    public void setGeoHighFrequency(final Integer geoHighFrequency) {
        this.geoHighFrequency = geoHighFrequency;
    }

    public Integer getMinBeaconCount(){
        return minBeaconCount;
    }

    public void setMinBeaconCount(final Integer minBeaconCount) {
        this.minBeaconCount = minBeaconCount;
    }

    public Integer getMinObsCount(){
        return minObsCount;
    }

    public void setMinObsCount(final Integer minObsCount) {
        this.minObsCount = minObsCount;
    }

    /**
     * Builds one string of field values in a fixed order. The separators alternate between
     * GeoZone.version1 output and the local pattern, and the string ends with a closing brace. A
     * null field appears as the word null, because StringBuilder appends null that way.
     */
    @Override
    public String toString() {
        // Fetched once and reused for every other separator, while GeoZone.version1 is called
        // afresh each time it appears.
        final String pattern = BeaconBatteryLevel.version1("");
        // The zero initial capacity only means the builder grows as values are appended. The
        // appKey value is followed by a single quote character.
        return new StringBuilder(0).append(
            GeoZone.version1("")).append(
            appKey).append('\'').append(
            pattern).append(
            debugEnabled).append(
            GeoZone.version1("")).append(
            debugDeviceIdList).append(
            pattern).append(
            pollingFrequency).append(
            GeoZone.version1("")).append(
            active).append(
            pattern).append(
            beaconUUIDs).append(
            GeoZone.version1("")).append(
            beaconNIDs).append(
            pattern).append(
            sendRawData).append(
            GeoZone.version1("")).append(
            sendPositionData).append(
            pattern).append(
            sendBeaconBatteryLevel).append(
            GeoZone.version1("")).append(
            startingTx).append(
            pattern).append(
            geoEnabled).append(
            GeoZone.version1("")).append(
            geoMediumFrequency).append(
            pattern).append(
            geoHighFrequency).append(
            '}').toString();
    }
}
