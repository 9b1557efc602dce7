/*
 * Two location kinds a value can be tagged with: GEO or IPS.
 */
package net.pelvevik.android.core;

public enum LocationType {
    GEO,
    IPS
}
