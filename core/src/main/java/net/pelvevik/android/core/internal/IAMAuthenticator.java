/*
 * Registers the device with a credential service over HTTP and keeps its temporary credentials
 * current. The constructor loads stored credentials and picks the base URL. Registration posts the
 * client ID and secret and stores the returned device ID, keys, session token and expiry. Refresh
 * posts the same values plus the device ID to get new keys. One atomic reference holds the
 * credentials and is shared by OkHttp callback threads, the main-thread refresh check started by
 * start(), and blocking callers of getAWSCredentials(). Two atomic flags allow at most one
 * registration and one refresh request at a time, and other callers poll those flags and then read
 * the shared reference.
 */
package net.pelvevik.android.core.internal;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.pelvevik.android.core.Configuration;
import net.pelvevik.android.core.PelveVik;
import net.pelvevik.android.core.ForegroundServiceConfig;
import net.pelvevik.android.core.Location;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;
import net.pelvevik.android.core.modules.BeaconLastSeen;
import net.pelvevik.android.core.modules.GeoZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles device registration and AWS credential management with the IAM service.
 * <p>
 * This class registers the device, stores the returned credentials and periodically
 * checks whether they need to be refreshed.
 */
final class IAMAuthenticator {

    private static final String TAG = "";

    // HTTP client configuration
    private static final long HTTP_CONNECT_TIMEOUT_SECONDS = 30;
    private static final long HTTP_READ_TIMEOUT_SECONDS = 30;
    private static final long HTTP_WRITE_TIMEOUT_SECONDS = 30;

    // Thread synchronization timeouts
    private static final int SYNC_POLL_INTERVAL_MS = 500;
    /**
     * Together with the 500 ms interval, every wait loop here gives up after 20 rounds, which is
     * about 10 seconds when no wake-up comes early.
     */
    private static final int SYNC_MAX_ATTEMPTS = 20;

    /**
     * This is read once when the class loads, and it sets both the first delay of the refresh
     * check and the period between later checks.
     */
    private static final long REFRESH_CHECK_INTERVAL_MS = Constants.getRefreshCheckIntervalMs();

    /**
     * The handler is bound to the main looper, so each refresh check, and the start of any refresh
     * it triggers, runs on the main thread, while HTTP replies arrive on OkHttp threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The runnable reposts itself after each check, so checks repeat until stop() removes the
     * pending post.
     */
    private final Runnable refreshCheckRunnable = new Runnable() {
        @Override
        public void run() {
            refreshIfNeeded();
            handler.postDelayed(this, REFRESH_CHECK_INTERVAL_MS);
        }
    };

    private final String baseUrl;
    private final OkHttpClient httpClient;
    private final Configuration configuration;
    private final Persistence persistence;
    /**
     * This is null until a device registers or stored credentials are loaded, and registration and
     * refresh replace it as a whole through set.
     */
    private final AtomicReference<AWSCredentials> credentials = new AtomicReference<>(null);
    /**
     * Each flag is set by compareAndSet before a request is sent and is cleared on every exit path
     * of that request, so a stuck flag can only come from a request that never completes.
     */
    private final AtomicBoolean isRegistering = new AtomicBoolean(false);
    private final AtomicBoolean isRefreshing = new AtomicBoolean(false);

    /**
     * Creates a new IAMAuthenticator with the given configuration.
     *
     * @param configuration The SDK configuration
     * @param persistence Persistence layer for storing credentials
     */
    IAMAuthenticator(@NonNull Configuration configuration, @NonNull Persistence persistence) {
        // All three OkHttp timeouts are 30 seconds, so a stalled call ends in the callback's
        // onFailure instead of hanging.
        this.httpClient = new OkHttpClient.Builder()
            .connectTimeout(HTTP_CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(HTTP_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(HTTP_WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build();
        this.configuration = configuration;
        this.persistence = persistence;
        // The stored value may be null, and in that case start() does nothing and the first
        // getAWSCredentials() call registers the device.
        this.credentials.set(persistence.getStoredAWSCredentials());

        // Default base URL, overridable through a custom field of the configuration
        String url = Constants.decode("");
        // The default URL is replaced only when custom fields exist and contain the override key,
        // and the configured value passes through Constants.getConfigConstant before it is used.
        if (configuration.getCustomFields() != null
                && configuration.getCustomFields().containsKey(Constants.decode(""))) {
            url = Constants.getConfigConstant(
                "",
                configuration.getCustomFields().get(Constants.decode(""))
            );
        }
        this.baseUrl = url;
    }

    /**
     * Starts the credential refresh scheduler, which also refreshes credentials that have expired.
     */
    public void start() {
        // Without credentials there is nothing to refresh, so the check is scheduled by a
        // successful registration instead.
        if (credentials.get() != null) {
            scheduleRefresh();
        }
    }

    /**
     * Stops the credential refresh scheduler.
     */
    public void stop() {
        // Only the pending post is removed; a request already sent keeps running, and its callback
        // still stores the result and may schedule the check again.
        handler.removeCallbacks(refreshCheckRunnable);
    }

    /**
     * Resets the authenticator, clearing all credentials.
     * <p>
     * The next credential request registers the device again.
     */
    public void reset() {
        // Only the in-memory reference is cleared. Persisted credentials and any pending refresh
        // check stay as they are, and refreshIfNeeded does nothing while the reference is null.
        credentials.set(null);
    }

    /**
     * Gets the registered device ID.
     *
     * @return The device ID, or null if not registered
     */
    @Nullable
    public String getDeviceId() {
        if (credentials.get() == null) {
            return null;
        }
        return credentials.get().getDeviceId();
    }

    /**
     * Registers the device with the IAM service.
     *
     * @param callback Called with success or failure
     */
    public void registerDevice(@NonNull RegisterCallback callback) {
        // compareAndSet lets exactly one caller send a request. Concurrent callers are answered by
        // a polling thread instead of sending a second registration.
        if (isRegistering.compareAndSet(false, true)) {
            requestRegistration(callback);
        } else {
            // Already registering, wait for completion
            waitForRegistrationAsync(callback);
        }
    }

    /**
     * Refreshes AWS credentials from the service.
     *
     * @param callback Called with success or failure
     */
    public void refreshCredentials(@NonNull RefreshCallback callback) {
        // A refresh needs the device ID from existing credentials, so without them it fails at
        // once and does not fall back to registering.
        if (credentials.get() == null) {
            callback.onFailure(PelveVik.decode(""));
            return;
        }

        if (isRefreshing.compareAndSet(false, true)) {
            requestRefresh(callback);
        } else {
            // Already refreshing: answer once that refresh has ended
            new Thread(() -> {
                // The waiter polls on its own thread every 500 ms for up to 20 rounds, so the
                // caller is not blocked. Afterwards it reports success only if unexpired
                // credentials are present, whichever request produced them.
                int attempts = 0;
                while (isRefreshing.get() && attempts < SYNC_MAX_ATTEMPTS) {
                    try {
                        Thread.sleep(SYNC_POLL_INTERVAL_MS);
                        attempts++;
                    } catch (InterruptedException e) {
                        break;
                    }
                }

                if (credentials.get() != null && !credentials.get().isExpired()) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(PelveVik.decode(""));
                }
            }).start();
        }
    }

    /**
     * Gets the current AWS credentials, refreshing if necessary.
     * <p>
     * This method will trigger registration if no credentials exist, or refresh if expired.
     * It blocks until credentials are available or timeout occurs.
     * </p>
     *
     * @return AWS credentials, or null if unavailable
     */
    @Nullable
    public AWSCredentials getAWSCredentials() {
        // No credentials leads to registration, expired credentials lead to a refresh, and valid
        // credentials return at once. Both waits block the calling thread for up to about 10
        // seconds.
        if (credentials.get() == null || credentials.get().isExpired()) {
            if (credentials.get() == null) {
                // Register and wait for completion
                waitForRegistration();
            } else {
                // Token expired, need to refresh
                waitForRefresh();
            }
        } else {
            Log.i(TAG, PelveVik.decode(""));
        }
        // The returned value is null if registration failed or timed out, and it can still be
        // expired if the refresh failed or timed out.
        return credentials.get();
    }

    /**
     * Schedules periodic credential refresh checks.
     */
    private void scheduleRefresh() {
        // Removing the pending post first keeps a single self-reposting chain, even when start()
        // and several successful registrations all call this method.
        handler.removeCallbacks(refreshCheckRunnable);
        handler.postDelayed(refreshCheckRunnable, REFRESH_CHECK_INTERVAL_MS);
    }

    /**
     * Internally performs IAM device registration.
     *
     * @param callback Callback for success or failure.
     */
    private void requestRegistration(@NonNull RegisterCallback callback) {
        // The URL is the base URL, a path segment, the app key and a suffix, and the JSON body
        // carries the client ID and secret.
        String authUrl = baseUrl + BeaconLastSeen.decode("")
            + configuration.getCredentials().getAppKey() + PelveVik.decode("");
        JSONObject requestJsonObject = new JSONObject();
        try {
            requestJsonObject.put(BeaconLastSeen.decode(""), configuration.getCredentials().getClientId());
            requestJsonObject.put(PelveVik.decode(""), configuration.getCredentials().getClientSecret());
        } catch (JSONException e) {
            Log.e(TAG, BeaconLastSeen.decode(""), e);
            // The flag is cleared before the callback on every failure path, so a later call can
            // retry and pollers stop waiting.
            isRegistering.set(false);
            callback.onFailure(PelveVik.decode(""));
            return;
        }

        RequestBody body = RequestBody.create(
            requestJsonObject.toString(),
            MediaType.get(BeaconLastSeen.decode(""))
        );

        final Request request = new Request.Builder()
            .url(authUrl)
            .post(body)
            .build();

        // Execute request
        httpClient.newCall(request).enqueue(new Callback() {
            // This runs on an OkHttp thread for connection errors and timeouts, and the failure
            // message ends with the exception's own message.
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, GeoZone.decode(""), e);
                isRegistering.set(false);
                callback.onFailure(ForegroundServiceConfig.decode("") + e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // A non-2xx reply fails with its status code appended; for example, a 401 reply
                // produces a failure message ending in 401.
                if (!response.isSuccessful()) {
                    isRegistering.set(false);
                    Log.e(TAG, GeoZone.decode("") + response.code());
                    callback.onFailure(ForegroundServiceConfig.decode("") + response.code());
                    return;
                }

                try {
                    String responseBody = response.body().string();
                    JSONObject responseJson = new JSONObject(responseBody);

                    // getString throws JSONException when any of the five fields is missing, and
                    // the catch below turns that into a failure.
                    String deviceId = responseJson.getString(GeoZone.decode(""));
                    String accessKey = responseJson.getString(ForegroundServiceConfig.decode(""));
                    String secretKey = responseJson.getString(GeoZone.decode(""));
                    String sessionToken = responseJson.getString(ForegroundServiceConfig.decode(""));
                    String expirationString = responseJson.getString(GeoZone.decode(""));
                    // A new formatter is built for each reply, so no SimpleDateFormat, which is
                    // not thread-safe, is shared between OkHttp threads. An unparsable date throws
                    // ParseException, which the catch below handles.
                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                        ForegroundServiceConfig.decode(""),
                        Locale.US
                    );
                    dateFormat.setTimeZone(TimeZone.getTimeZone(GeoZone.decode("")));
                    Date expiration = dateFormat.parse(expirationString);

                    // An unparsable string throws instead of returning null, so this branch only
                    // covers a parse that yields no date without throwing.
                    if (expiration == null) {
                        isRegistering.set(false);
                        callback.onFailure(ForegroundServiceConfig.decode(""));
                        return;
                    }

                    // The credentials are stored in memory and persisted before the flag clears.
                    // Then the refresh check is scheduled, because start() skipped it while the
                    // credentials were null.
                    credentials.set(new AWSCredentials(accessKey, secretKey, sessionToken, expiration, deviceId));
                    persistence.persistAWSCredentials(credentials.get());
                    // Cleared once the credentials are stored, so a waiting caller reads them
                    isRegistering.set(false);
                    Log.i(TAG, GeoZone.decode("") + deviceId);
                    scheduleRefresh();
                    callback.onSuccess(deviceId);
                } catch (Exception e) {
                    isRegistering.set(false);
                    Log.e(TAG, ForegroundServiceConfig.decode(""), e);
                    callback.onFailure(GeoZone.decode("") + e.getMessage());
                }
            }
        });
    }

    /**
     * Internally requests IAM credential refresh.
     *
     * @param callback Callback for success or failure.
     */
    private void requestRefresh(@NonNull RefreshCallback callback) {
        // The URL is built by the same expression as the registration URL, and the body adds the
        // current device ID to the client ID and secret.
        String authUrl = baseUrl + BeaconLastSeen.decode("")
            + configuration.getCredentials().getAppKey() + PelveVik.decode("");

        // Create request body
        JSONObject requestJsonObject = new JSONObject();
        try {
            requestJsonObject.put(BeaconLastSeen.decode(""), configuration.getCredentials().getClientId());
            requestJsonObject.put(PelveVik.decode(""), configuration.getCredentials().getClientSecret());
            requestJsonObject.put(BeaconLastSeen.decode(""), credentials.get().getDeviceId());
        } catch (JSONException e) {
            Log.e(TAG, PelveVik.decode(""), e);
            isRefreshing.set(false);
            callback.onFailure(BeaconLastSeen.decode(""));
            return;
        }

        RequestBody body = RequestBody.create(
            requestJsonObject.toString(),
            MediaType.get(PelveVik.decode(""))
        );

        final Request request = new Request.Builder()
            .url(authUrl)
            .post(body)
            .build();

        // Execute request
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Network failures and timeouts clear the refresh flag and leave the old
                // credentials in place.
                Log.e(TAG, Location.decode(""), e);
                isRefreshing.set(false);
                callback.onFailure(BeaconLastSeen.decode("") + e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                if (!response.isSuccessful()) {
                    isRefreshing.set(false);
                    Log.e(TAG, Location.decode("") + response.code());
                    callback.onFailure(BeaconLastSeen.decode("") + response.code());
                    return;
                }

                try {
                    String responseBody = response.body().string();
                    JSONObject responseJson = new JSONObject(responseBody);

                    // The reply carries no device ID, only new keys, a session token and an
                    // expiry, which are parsed the same way as in registration.
                    String refreshedAccessKey = responseJson.getString(Location.decode(""));
                    String refreshedSecretKey = responseJson.getString(BeaconLastSeen.decode(""));
                    String refreshedSessionToken = responseJson.getString(Location.decode(""));
                    String refreshedExpirationString = responseJson.getString(BeaconLastSeen.decode(""));
                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                        Location.decode(""),
                        Locale.US
                    );
                    dateFormat.setTimeZone(TimeZone.getTimeZone(BeaconLastSeen.decode("")));
                    Date refreshedExpiration = dateFormat.parse(refreshedExpirationString);

                    if (refreshedExpiration == null) {
                        isRefreshing.set(false);
                        callback.onFailure(Location.decode(""));
                        return;
                    }

                    // The device ID is copied from the credentials being replaced, so a refresh
                    // keeps the same device identity.
                    credentials.set(new AWSCredentials(
                        refreshedAccessKey,
                        refreshedSecretKey,
                        refreshedSessionToken,
                        refreshedExpiration,
                        credentials.get().getDeviceId()
                    ));
                    persistence.persistAWSCredentials(credentials.get());
                    // Cleared once the new credentials are stored, so a waiting caller reads them
                    isRefreshing.set(false);
                    Log.i(TAG, BeaconLastSeen.decode(""));
                    callback.onSuccess();
                } catch (Exception e) {
                    // Any exception here, including a missing body or a bad date, leaves the
                    // previous credentials untouched.
                    isRefreshing.set(false);
                    Log.e(TAG, Location.decode(""), e);
                    callback.onFailure(BeaconLastSeen.decode("") + e.getMessage());
                }
            }
        });
    }

    /**
     * Waits for registration to complete synchronously.
     */
    private void waitForRegistration() {
        // A fresh lock and a one-element array for each call let the callback, which runs on
        // another thread, signal this waiting thread.
        final Object lock = new Object();
        final boolean[] completed = {false};
        Log.i(TAG, PelveVik.decode(""));
        // If a registration is already running, registerDevice answers through the polling thread
        // of waitForRegistrationAsync, and that thread still calls this callback.
        registerDevice(new RegisterCallback() {
            @Override
            public void onSuccess(String deviceId) {
                synchronized (lock) {
                    completed[0] = true;
                    lock.notifyAll();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                Log.e(TAG, BeaconBatteryLevel.decode("") + errorMessage);
                synchronized (lock) {
                    completed[0] = true;
                    lock.notifyAll();
                }
            }
        });

        // Wait for completion
        synchronized (lock) {
            int attempts = 0;
            // Checking completed before each wait covers a callback that fired before this block
            // was entered. Each return from wait(500), early or not, counts as one attempt, so the
            // loop ends after at most 20 returns.
            while (!completed[0] && attempts < SYNC_MAX_ATTEMPTS) {
                try {
                    lock.wait(SYNC_POLL_INTERVAL_MS);
                    attempts++;
                } catch (InterruptedException e) {
                    Log.e(TAG, BeaconLastSeen.decode(""), e);
                    break;
                }
            }
        }
    }

    /**
     * Waits for credential refresh to complete synchronously.
     */
    private void waitForRefresh() {
        final Object lock = new Object();
        final boolean[] completed = {false};
        // This is only reached with non-null credentials, so refreshCredentials either sends a
        // request or polls a refresh that is already running.
        refreshCredentials(new RefreshCallback() {
            @Override
            public void onSuccess() {
                synchronized (lock) {
                    completed[0] = true;
                    lock.notifyAll();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                Log.e(TAG, Beacon.decode("") + errorMessage);
                synchronized (lock) {
                    completed[0] = true;
                    lock.notifyAll();
                }
            }
        });

        // Wait for completion
        synchronized (lock) {
            int attempts = 0;
            // On timeout the method just returns, and the caller reads whatever credentials exist,
            // which may still be the expired ones.
            while (!completed[0] && attempts < SYNC_MAX_ATTEMPTS) {
                try {
                    lock.wait(SYNC_POLL_INTERVAL_MS);
                    attempts++;
                } catch (InterruptedException e) {
                    Log.e(TAG, PelveVik.decode(""), e);
                    break;
                }
            }
        }
    }

    /**
     * Waits for ongoing registration to complete asynchronously.
     */
    private void waitForRegistrationAsync(@NonNull RegisterCallback callback) {
        // Polling runs on a new thread, so registerDevice returns at once. After the flag clears
        // or 20 polls of 500 ms pass, any credentials present count as success, including ones
        // loaded from storage earlier.
        new Thread(() -> {
            // Poll for registration completion
            int attempts = 0;
            while (isRegistering.get() && attempts < SYNC_MAX_ATTEMPTS) {
                try {
                    Thread.sleep(SYNC_POLL_INTERVAL_MS);
                    attempts++;
                } catch (InterruptedException e) {
                    Log.e(TAG, BeaconLastSeen.decode(""), e);
                    break;
                }
            }

            if (credentials.get() != null) {
                callback.onSuccess(credentials.get().getDeviceId());
            } else {
                callback.onFailure(PelveVik.decode(""));
            }
        }).start();
    }

    /**
     * Checks if credentials need refresh and triggers refresh if needed.
     */
    private void refreshIfNeeded() {
        // The AWSCredentials object decides needsRefresh, and its answer, not isExpired, drives
        // the scheduled check. The callbacks only log, because no caller waits on this refresh.
        if (credentials.get() != null && credentials.get().needsRefresh()) {
            Log.i(TAG, BeaconLastSeen.decode(""));
            refreshCredentials(new RefreshCallback() {
                @Override
                public void onSuccess() {
                    Log.i(TAG, BeaconBatteryLevel.decode(""));
                }

                @Override
                public void onFailure(String errorMessage) {
                    Log.e(TAG, ForegroundServiceConfig.decode("") + errorMessage);
                }
            });
        }
    }

    /**
     * Callback interface used when making IAM device registration requests.
     */
    public interface RegisterCallback {
        /**
         * Called when registration is completed successfully.
         *
         * @param deviceId IAM Device ID
         */
        void onSuccess(String deviceId);

        /**
         * Called when registration fails.
         *
         * @param failureMessage Message for relevant failure
         */
        void onFailure(String failureMessage);
    }

    /**
     * Callback interface used when requesting IAM credential refresh.
     */
    public interface RefreshCallback {
        /**
         * Called when IAM credential token refresh is successful.
         */
        void onSuccess();

        /**
         * Called when IAM credential token refresh fails.
         *
         * @param failureMessage Message for relevant failure
         */
        void onFailure(String failureMessage);
    }
}
