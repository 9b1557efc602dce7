/*
 * Holds the app key, client id and client secret that identify the host app; all three are set
 * once in the constructor and only read afterwards.
 */
package net.pelvevik.android.core;

import androidx.annotation.NonNull;

/**
 * The keys that identify the host app to the SDK's servers.
 */
public final class Credentials {
    private final String appKey;
    private final String clientId;
    private final String clientSecret;

    /**
     * All three arguments are marked non-null but are stored without a check, so a null passed
     * here shows up only where a getter's result is used.
     */
    public Credentials(@NonNull final String appKey, @NonNull final String clientId, @NonNull final String clientSecret) {
        this.appKey = appKey;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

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
