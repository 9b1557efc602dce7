/*
 * Lists each reason the SDK reports when it cannot start or has stopped, each paired with a fixed
 * English message. Most constants name a permission, service declaration or notification icon that
 * the app must supply. The rest name a setup step that failed, such as device registration,
 * settings loading or adding the application observer.
 */
package net.pelvevik.android.core;

/**
 * Why the SDK could not start, or stopped.
 */
public enum ErrorCode {
    ALREADY_RUNNING("The SDK is already running"),
    NO_MODULES_ENABLED("No module is enabled in the configuration"),
    FAILED_PERMISSIONS_CHECK("The app's permissions could not be read"),
    MISSING_COARSE_LOCATION_PERMISSION("The manifest lacks the coarse location permission"),
    MISSING_FINE_LOCATION_PERMISSION("The manifest lacks the fine location permission"),
    MISSING_INTERNET_PERMISSION("The manifest lacks the internet permission"),
    MISSING_FOREGROUND_SERVICE_PERMISSION("The manifest lacks the foreground service permission"),
    MISSING_FOREGROUND_SERVICE_LOCATION_PERMISSION("The manifest lacks the foreground service location permission"),
    MISSING_BLUETOOTH_SCAN_PERMISSION("The manifest lacks the bluetooth scan permission"),
    MISSING_BLUETOOTH_CONNECT_PERMISSION("The manifest lacks the bluetooth connect permission"),
    MISSING_BLUETOOTH_PERMISSION("The manifest lacks the bluetooth permission"),
    MISSING_BLUETOOTH_ADMIN_PERMISSION("The manifest lacks the bluetooth admin permission"),
    MISSING_SERVICE_DECLARATION("The manifest does not declare the SDK's foreground service"),
    MISSING_SERVICE_NOTIFICATION("No notification icon is set for the foreground service"),
    FAILED_TO_REGISTER_DEVICE("The device could not be registered"),
    FAILED_TO_LOAD_SETTINGS("The settings could not be loaded"),
    UNABLE_TO_ADD_APPLICATION_OBSERVER("The application observer could not be added");

    /**
     * Set once per constant from its declaration above. getMessage returns it unchanged, so the
     * wording a host app shows comes straight from that list.
     */
    private final String message;

    ErrorCode(final String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
