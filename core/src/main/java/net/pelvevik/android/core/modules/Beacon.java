/*
 * Holds one beacon record as a Room entity keyed by rfid, with five more persisted columns filled
 * by the constructor or the setters. Equality and hashing both use all six fields, so two
 * instances match only when every column matches. Static helpers also work on strings: decrypt
 * XOR-decodes text with two alternating keys, and decode, version1 and unscramble return their
 * argument cast to String.
 */
package net.pelvevik.android.core.modules;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

@Entity
public final class Beacon {
    /**
     * As the primary key this must not be null; equals calls rfid.equals directly, so a null rfid
     * would throw there.
     */
    @NonNull
    @PrimaryKey
    private String rfid; // Should be unique
    @ColumnInfo(name = "appKey")
    private String appKey;
    @ColumnInfo(name = "surfaceId")
    private String surfaceId;
    @ColumnInfo(name = "beaconType")
    private BeaconType beaconType;
    @ColumnInfo(name = "encryptedString")
    private String encryptedString;
    @ColumnInfo(name = "preEncryptedValueLength")
    private int preEncryptedValueLength;

    public Beacon(@NonNull String rfid, String surfaceId, String encryptedString, int preEncryptedValueLength, String appKey, BeaconType beaconType) {
        this.rfid = rfid;
        this.surfaceId = surfaceId;
        this.encryptedString = encryptedString;
        this.preEncryptedValueLength = preEncryptedValueLength;
        this.appKey = appKey;
        this.beaconType = beaconType;
    }

    public int getPreEncryptedValueLength() {
        return preEncryptedValueLength;
    }

    @NotNull
    public String getRfid() {
        return rfid;
    }

    public BeaconType getBeaconType() {
        return beaconType;
    }

    public String getSurfaceId() {
        return surfaceId;
    }

    public String getEncryptedString() {
        return encryptedString;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setRfid(@NonNull String rfid) {
        this.rfid = rfid;
    }

    public void setBeaconType(BeaconType beaconType) {
        this.beaconType = beaconType;
    }

    public void setSurfaceId(String surfaceId) {
        this.surfaceId = surfaceId;
    }

    public void setEncryptedString(String encryptedString) {
        this.encryptedString = encryptedString;
    }

    public void setPreEncryptedValueLength(int preEncryptedValueLength) {
        this.preEncryptedValueLength = preEncryptedValueLength;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * The other string columns are compared with Objects.equals, so they may be null, and
     * beaconType is compared by reference with ==.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Beacon beacon = (Beacon) o;
        return preEncryptedValueLength == beacon.preEncryptedValueLength
                && rfid.equals(beacon.rfid)
                && Objects.equals(surfaceId, beacon.surfaceId)
                && Objects.equals(encryptedString, beacon.encryptedString)
                && Objects.equals(appKey, beacon.appKey)
                && beaconType == beacon.beaconType;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so instances that are equal also get
        // equal hash codes.
        return Objects.hash(rfid, surfaceId, encryptedString, preEncryptedValueLength, appKey, beaconType);
    }

    // Decodes a string by XOR-ing its characters from the end with two alternating keys
    public static String decrypt(Object orig0){
        // A non-String argument fails here with ClassCastException, and a null one fails at
        // length() just below.
        String orig = (String) orig0;
        orig0 = orig;
        int len = ((String) orig0).length();
        char[] dec = new char[len];
        // Shifts bind tighter than XOR, so evenKey is 64 ^ 2 = 66 and oddKey is 80 ^ 1 = 81.
        int evenKey = 4 << 4 ^ 1 << 1;
        int oddKey = 5 << 4 ^ 1;
        int i = len - 1;
        // Keys alternate by position counted from the end: for length 3, index 2 uses 81, index 1
        // uses 66 and index 0 uses 81 again.
        while (i >= 0) {
            dec[i] = (char) (((String) orig0).charAt(i) ^ oddKey);
            i--;
            if (i < 0) {
                break;
            }
            dec[i] = (char) (((String) orig0).charAt(i) ^ evenKey);
            i--;
        }
        return new String(dec);
    }

    /**
     * Like version1 and unscramble, this only casts its argument, so a non-String throws
     * ClassCastException.
     */
    public static String decode(Object s) {
        return (String) s;
    }

    public static String version1(Object s) {
        return (String) s;
    }

    public static String unscramble(Object s) {
        return (String) s;
    }
}
