/*
 * Supplies configuration values to the rest of the package through native methods. A static
 * initializer first loads the native library named by ForegroundServiceConfig.version1. String
 * keys such as region or api_url are passed to getConfigConstant, optionally with a device id, and
 * getConstant is the shorthand that passes none.
 */
package net.pelvevik.android.core.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.pelvevik.android.core.ForegroundServiceConfig;

final class Constants {
    public static final String CONST_BASE_URL = "base_url";
    public static final String CONST_APPSYNC_BASE_URL = "appsync_base_url";
    public static final String CONST_APPSYNC_REALTIME_URL = "appsync_realtime_url";
    public static final String CONST_API_URL = "api_url";
    public static final String CONST_AUTH_URL = "auth_url";
    public static final String CONST_FIREHOSE_SERVICE = "firehose_service";
    public static final String CONST_FIREHOSE_ENDPOINT = "firehose_endpoint";
    public static final String CONST_REGION = "region";
    public static final String CONST_FILE_LOG = "file_log_name";
    public static final String CONST_APPSYNC_ID = "appsync_id";
    public static final String CONST_APPSYNC_SUBSCRIPTION_QUERY = "appsync_subscription_query";

    static {
        // Runs once, when the class is first initialized. If loading fails, class initialization
        // fails and none of the native methods below can be called.
        System.loadLibrary(ForegroundServiceConfig.version1(""));
    }

    static native String getConfigConstant(@NonNull String constant, @Nullable String deviceId);
    static native String getDefaultService();
    static native int getMaxBatchSize();
    static native long getMaxStorageSizePositions();
    static native long getMaxStorageSizeRaw();
    static native String getAlgorithm();
    static native String getBluetoothStreamName();
    static native String getPositionsStreamName();
    static native String getStepsStreamName();
    static native long getRefreshCheckIntervalMs();

    private Constants() {
    }

    /**
     * Same lookup as getConfigConstant, with a null device id.
     */
    static String getConstant(@NonNull final String constant) {
        return getConfigConstant(constant, null);
    }

    /**
     * Plain cast: a null argument returns null, and any non-String argument throws
     * ClassCastException.
     */
    public static String decode(Object s) {
        return (String) s;
    }
}
