package net.pelvevik.android.core;

/**
 * What the SDK tells the host app: whether it started, and each new location.
 */
public interface Callback {
    void onStartSuccess(String deviceId);

    /**
     * errorCode says why the start failed.
     */
    void onStartFailure(ErrorCode errorCode);

    void onUpdateLocation(Location location);
}
