/*
 * Holds temporary access credentials together with their expiry and the device id they belong to,
 * and turns them into a JSON object and back. Two checks compare the clock with the expiry:
 * isExpired is true from the exact expiry onward, and needsRefresh is true from five minutes
 * before it. toJSON writes the expiry as epoch milliseconds and fromJSON reads the same keys back,
 * so the two must stay in step for stored objects to load.
 */
package net.pelvevik.android.core.internal;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Temporary IAM credentials issued for this device, with their expiry.
 */
final class AWSCredentials {
    // Credentials are refreshed once they are this close to expiring
    private static final long REFRESH_MARGIN_MS = 5 * 60 * 1000;

    /**
     * JSON field names that toJSON and fromJSON share; renaming one means JSON written under the
     * old name no longer loads.
     */
    private static final String KEY_ACCESS_KEY_ID = "accessKeyId";
    private static final String KEY_SECRET_ACCESS_KEY = "secretAccessKey";
    private static final String KEY_SESSION_TOKEN = "sessionToken";
    private static final String KEY_EXPIRATION = "expiration";
    private static final String KEY_DEVICE_ID = "deviceId";

    private final String accessKeyId;
    private final String secretAccessKey;
    private final String sessionToken;
    private final Date expiration;
    private final String deviceId;

    AWSCredentials(String accessKeyId, String secretAccessKey, String sessionToken, Date expiration, String deviceId) {
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
        this.sessionToken = sessionToken;
        this.expiration = expiration;
        this.deviceId = deviceId;
    }

    String getAccessKeyId() {
        return accessKeyId;
    }

    String getSecretAccessKey() {
        return secretAccessKey;
    }

    String getSessionToken() {
        return sessionToken;
    }

    String getDeviceId() {
        return deviceId;
    }

    /**
     * True from the expiry millisecond onward. A null expiration, which the constructor accepts,
     * makes this throw NullPointerException.
     */
    boolean isExpired() {
        return System.currentTimeMillis() >= expiration.getTime();
    }

    boolean needsRefresh() {
        // Example: an expiry at 1,000,000 ms makes this true from 700,000 ms on (1,000,000 −
        // 300,000), while isExpired stays false until 1,000,000.
        return System.currentTimeMillis() >= expiration.getTime() - REFRESH_MARGIN_MS;
    }

    /**
     * The Date is written as a long of epoch milliseconds, which fromJSON reads back with getLong.
     */
    JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put(KEY_ACCESS_KEY_ID, accessKeyId)
                .put(KEY_SECRET_ACCESS_KEY, secretAccessKey)
                .put(KEY_SESSION_TOKEN, sessionToken)
                .put(KEY_EXPIRATION, expiration.getTime())
                .put(KEY_DEVICE_ID, deviceId);
    }

    /**
     * Any missing key makes getString or getLong throw JSONException, so an incomplete object
     * yields no credentials at all.
     */
    static AWSCredentials fromJSON(JSONObject json) throws JSONException {
        return new AWSCredentials(
                json.getString(KEY_ACCESS_KEY_ID),
                json.getString(KEY_SECRET_ACCESS_KEY),
                json.getString(KEY_SESSION_TOKEN),
                new Date(json.getLong(KEY_EXPIRATION)),
                json.getString(KEY_DEVICE_ID));
    }
}
