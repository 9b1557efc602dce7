package net.pelvevik.android.core;

/**
 * Whether the SDK tracks the location only while the app is in the foreground, or in the
 * background too (through a foreground service).
 */
public enum LocationTrackingMode {
    FOREGROUND,
    /**
     * Pairs with ForegroundServiceConfig, which supplies the service's notification icon.
     */
    BACKGROUND
}
