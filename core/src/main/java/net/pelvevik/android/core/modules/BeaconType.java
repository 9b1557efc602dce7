/*
 * Lists the two supported beacon kinds as a closed set of constants.
 */
package net.pelvevik.android.core.modules;

public enum BeaconType {
    EDDYSTONE,
    IBEACON
}
