package net.pelvevik.android.core;

/**
 * The notification that the SDK's foreground service shows while it tracks in the background.
 */
public final class ForegroundServiceConfig {
    private final int notificationIcon;

    /**
     * The icon is taken as a plain int, with no check that it refers to an existing resource.
     */
    public ForegroundServiceConfig(final int notificationIcon) {
        this.notificationIcon = notificationIcon;
    }

    public int getNotificationIcon() {
        return notificationIcon;
    }

    public static String decode(Object s) {
        return (String) s;
    }

    public static String version1(Object s) {
        return (String) s;
    }
}
