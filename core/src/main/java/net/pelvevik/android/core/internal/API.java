/*
 * Sends and fetches data over HTTP with requests signed by AWSSigV4Signer using credentials from
 * IAMAuthenticator, and turns the configuration response into an SDKConfiguration. Every POST goes
 * through postJson and every signed GET through fetchString. Both prefix the path with baseUrl,
 * sign the request, run it through executeTimed (which feeds the TimeHandler), and on a 401 or 403
 * block for one credential refresh and retry once. fetchConfiguration parses settings, surfaces
 * and geo zones, issues a second GET for path segments, and loads beacons from a protobuf
 * snapshot. That snapshot is downloaded unsigned and cached in the app cache directory, keyed by a
 * version held in Persistence. Parsing also sets sendEnabled, which gates later battery-level
 * posts; until a configuration has been parsed it stays true.
 */
package net.pelvevik.android.core.internal;

import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.pelvevik.android.core.Configuration;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;
import net.pelvevik.android.core.modules.BeaconFile;
import net.pelvevik.android.core.modules.BeaconLastSeen;
import net.pelvevik.android.core.modules.BeaconType;
import net.pelvevik.android.core.modules.GeoZone;
import net.pelvevik.android.core.modules.PathSegment;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Surface;
import net.pelvevik.android.core.proto.BeaconSnapshotProto;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles signed HTTP communication with the backend API, using the IAM credentials supplied by
 * the {@link IAMAuthenticator}.
 */
final class API {

    /**
     * Tag passed to every Log call in this class.
     */
    private static final String TAG = "API";

    // Maximum number of records sent in a single request
    private static final int BATCH_SIZE = 500;

    /**
     * Every decode call in the class receives this same argument; the strings those calls return
     * serve as JSON keys, URL paths, format patterns and log text.
     */
    private static final String EMPTY = "";

    /**
     * Only this exact code counts as success for signed requests, so any other 2xx such as 204
     * makes postJson and fetchString report failure.
     */
    private static final int HTTP_OK = 200;
    /**
     * Together with HTTP_FORBIDDEN, this code is checked by isAuthError to trigger one credential
     * refresh and a single retry.
     */
    private static final int HTTP_UNAUTHORIZED = 401;
    private static final int HTTP_FORBIDDEN = 403;

    /**
     * Upper bound for refreshCredentialsBlocking; it is not applied to the OkHttpClient, which
     * keeps the builder's default timeouts.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * Content type attached to every POST body built in sendSignedPost.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.get(BeaconLastSeen.decode(EMPTY));

    /**
     * One client serves both the signed backend calls and the unsigned beacon-file download in
     * loadBeaconFile.
     */
    private final OkHttpClient httpClient;
    private final IAMAuthenticator authenticator;
    private final Context context;
    /**
     * Inserted into URL paths, record strings and request bodies, and passed to every model object
     * this class builds.
     */
    private final String appKey;
    /**
     * Prefix for signed requests only; loadBeaconFile uses the absolute URL from the configuration
     * instead.
     */
    private final String baseUrl;
    private final TimeHandler timeHandler;
    private final Persistence persistence;

    /**
     * Read only in fetchConfiguration, where it selects which endpoint string is used.
     */
    private boolean testMode = false;
    /**
     * Starts true and is overwritten at the end of each successful parseConfiguration; only
     * sendBeaconBatteryLevels checks it.
     */
    private boolean sendEnabled = true;

    /**
     * Takes effect on the next fetchConfiguration call; requests already built are unaffected.
     */
    void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    /**
     * Performs no network I/O; it only captures collaborators, the app key and the base URL. The
     * base URL is a decoded default that is replaced when the configuration's custom fields
     * contain the decoded key.
     */
    API(Context context, IAMAuthenticator authenticator, Configuration configuration,
        TimeHandler timeHandler, Persistence persistence) {
        this.context = context;
        this.appKey = configuration.getCredentials().getAppKey();
        this.timeHandler = timeHandler;
        this.persistence = persistence;

        this.authenticator = authenticator;

        String baseUrl = Constants.decode(EMPTY);
        // The null check lets configurations without custom fields fall back to the default base
        // URL instead of throwing.
        if (configuration.getCustomFields() != null
                && configuration.getCustomFields().containsKey(Constants.decode(EMPTY))) {
            baseUrl = Constants.getConfigConstant(EMPTY, configuration.getCustomFields()
                    .get(Constants.decode(EMPTY)));
        }
        this.baseUrl = baseUrl;

        // Built with defaults, so OkHttp's standard connect, read and write timeouts apply to
        // every call.
        httpClient = new OkHttpClient.Builder().build();
    }

    /**
     * Produces a path relative to baseUrl by formatting the app key, the endpoint and the device
     * id into one pattern; sendSignedGet adds the base URL later.
     */
    private String buildUrl(String path, String deviceId) {
        return String.format(BeaconLastSeen.decode(EMPTY), appKey, path, deviceId);
    }

    /**
     * Fetch configuration and beacon file from AWS.
     *
     * @return SDKConfiguration parsed from the response, or null on failure
     */
    SDKConfiguration fetchConfiguration() {
        try {
            // Test mode only swaps the endpoint string; the device id, signing and parsing stay
            // the same.
            String endpoint = testMode
                    ? BeaconBatteryLevel.decode(EMPTY)
                    : BeaconLastSeen.decode(EMPTY);
            String path = buildUrl(endpoint, persistence.getStoredDeviceId());

            // The measured time covers all of fetchString, including a credential refresh and
            // retry if one happens, so a slow refresh inflates it.
            long start = SystemClock.elapsedRealtime();
            String json = fetchString(path);
            long elapsed = SystemClock.elapsedRealtime() - start;
            Log.d(TAG, BeaconBatteryLevel.decode(EMPTY) + elapsed + BeaconLastSeen.decode(EMPTY));

            // A null body covers missing credentials, signing failure, a non-200 status, an I/O
            // error and a failed retry alike; the caller cannot tell them apart.
            if (json == null) {
                Log.e(TAG, BeaconBatteryLevel.decode(EMPTY));
                return null;
            }
            // parseConfiguration makes further synchronous network calls for path segments and the
            // beacon file, so this whole method blocks and must not run on Android's main thread.
            return parseConfiguration(json);
        } catch (JSONException e) {
            Log.e(TAG, BeaconLastSeen.decode(EMPTY), e);
            return null;
        }
    }

    /**
     * Posts beacon last-seen records in batches.
     *
     * @param batches a list of items to post
     */
    void sendLastSeen(List<BeaconLastSeen> batches) {
        // A null or empty list sends nothing. Unlike sendBeaconBatteryLevels, this method does not
        // consult sendEnabled.
        if (batches == null || batches.isEmpty()) {
            return;
        }
        // The device id is read once, so every batch of this call embeds the same value.
        final String deviceId = persistence.getStoredDeviceId();
        sendInBatches(batches, BeaconLastSeen.decode(EMPTY), deviceId,
                r -> deviceId + BeaconLastSeen.decode(EMPTY) + r + BeaconBatteryLevel.decode(EMPTY)
                        + appKey);
    }

    /**
     * Post per-beacon battery levels in batches.
     *
     * @param batches a list of items to post
     */
    void sendBeaconBatteryLevels(List<BeaconBatteryLevel> batches) {
        // When the last parsed configuration disabled battery reporting, the records are dropped
        // without any request.
        if (!sendEnabled || batches == null || batches.isEmpty()) {
            return;
        }
        final String deviceId = persistence.getStoredDeviceId();
        sendInBatches(batches, BeaconBatteryLevel.decode(EMPTY), deviceId,
                r -> deviceId + BeaconLastSeen.decode(EMPTY) + r + BeaconBatteryLevel.decode(EMPTY)
                        + appKey);
    }

    /**
     * Post SDK status.
     *
     * @param status the SDK status object to post
     */
    boolean sendStatus(SDKStatus status) {
        // Unlike the other senders, no device-id check happens here; the status object's own JSON
        // is posted as is and the result is returned.
        return postJson(formatPath(BeaconLastSeen.decode(EMPTY)), status.toJson());
    }

    /**
     * Post a device event for the stored device.
     *
     * @param eventType the type of device event to post
     */
    void sendDeviceEvent(String eventType) {
        String deviceId = persistence.getStoredDeviceId();
        // Without a stored device id no request is made, because the body needs the id.
        if (deviceId == null || deviceId.isEmpty()) {
            Log.e(TAG, BeaconBatteryLevel.decode(EMPTY));
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put(BeaconLastSeen.decode(EMPTY), deviceId);
            json.put(BeaconBatteryLevel.decode(EMPTY), eventType);
            // The outcome is only logged, so callers of this void method cannot learn that the
            // event was lost.
            if (postJson(formatPath(BeaconLastSeen.decode(EMPTY)), json)) {
                Log.i(TAG, BeaconBatteryLevel.decode(EMPTY) + eventType);
            } else {
                Log.w(TAG, BeaconLastSeen.decode(EMPTY) + eventType);
            }
        } catch (JSONException e) {
            Log.e(TAG, BeaconBatteryLevel.decode(EMPTY), e);
        }
    }

    /**
     * Post an alias key and value for the stored device.
     *
     * @return whether the post succeeded
     */
    boolean sendAlias(String key, String value) {
        String deviceId = persistence.getStoredDeviceId();
        // Returns false with no request when no device id is stored, so callers can retry after
        // registration.
        if (deviceId == null || deviceId.isEmpty()) {
            Log.e(TAG, BeaconBatteryLevel.decode(EMPTY));
            return false;
        }
        try {
            JSONObject json = new JSONObject();
            json.put(BeaconLastSeen.decode(EMPTY), deviceId);
            json.put(BeaconBatteryLevel.decode(EMPTY), key);
            json.put(BeaconLastSeen.decode(EMPTY), value);
            // The body carries the device id plus the alias key and value under separate decoded
            // field names.
            return postJson(formatPath(BeaconBatteryLevel.decode(EMPTY)), json);
        } catch (JSONException e) {
            Log.e(TAG, BeaconLastSeen.decode(EMPTY), e);
            return false;
        }
    }

    /**
     * Registers the stored device and posts its device check; succeeds only if both requests do.
     */
    boolean submitDeviceRegistration(String secret, String platform) {
        String deviceId = persistence.getStoredDeviceId();
        // Both requests are always attempted, because each result is stored before the && is
        // evaluated. For example, a failed registration still sends the device check, and the call
        // then returns false.
        if (deviceId != null && !deviceId.isEmpty()) {
            boolean registered = registerDevice(deviceId, secret, platform);
            boolean checked = postDeviceCheck(deviceId, secret, platform);
            return registered && checked;
        }
        Log.e(TAG, BeaconLastSeen.decode(EMPTY));
        return false;
    }

    /**
     * Returns the current device ID from the IAMAuthenticator.
     */
    String getDeviceId() {
        // The credentials returned here are discarded; the call only runs before the device id is
        // read from the authenticator.
        authenticator.getAWSCredentials();
        return authenticator.getDeviceId();
    }

    /**
     * Accumulates formatted records and posts each time BATCH_SIZE is reached. For example, 1201
     * records produce three posts of 500, 500 and 201, and exactly 1000 records produce two posts.
     */
    private <T> void sendInBatches(List<T> records, String path, String deviceId,
            RecordFormatter<T> formatter) {
        JSONArray batch = new JSONArray();
        int count = 0;
        for (T record : records) {
            count++;
            batch.put(formatter.format(record));
            if (count == BATCH_SIZE) {
                sendBatch(path, batch);
                batch = new JSONArray();
                count = 0;
            }
        }
        // This check keeps the method from posting an empty array when the record count is an
        // exact multiple of BATCH_SIZE.
        if (batch.length() > 0) {
            sendBatch(path, batch);
        }
    }

    private void sendBatch(String path, JSONArray batch) {
        // A failed batch is only logged; nothing is retried, and later batches are still sent.
        if (postArray(path, batch)) {
            Log.i(TAG, BeaconBatteryLevel.decode(EMPTY) + batch.length() + BeaconLastSeen.decode(EMPTY) + path);
        } else {
            Log.e(TAG, BeaconBatteryLevel.decode(EMPTY) + path);
        }
    }

    /**
     * Posts a JSON object carrying the app key, device id, secret and platform; a JSONException or
     * any failed post yields false.
     */
    private boolean registerDevice(String deviceId, String secret, String platform) {
        try {
            JSONObject body = new JSONObject();
            body.put(BeaconBatteryLevel.decode(EMPTY), appKey);
            body.put(BeaconLastSeen.decode(EMPTY), deviceId);
            body.put(BeaconBatteryLevel.decode(EMPTY), secret);
            body.put(BeaconLastSeen.decode(EMPTY), platform);
            boolean result = postJson(formatPath(BeaconBatteryLevel.decode(EMPTY)), body);
            if (result) {
                Log.i(TAG, BeaconLastSeen.decode(EMPTY));
            } else {
                Log.e(TAG, BeaconBatteryLevel.decode(EMPTY));
            }
            return result;
        } catch (JSONException e) {
            Log.e(TAG, BeaconLastSeen.decode(EMPTY), e);
            return false;
        }
    }

    private boolean postDeviceCheck(String deviceId, String secret, String platform) {
        try {
            // Four values are merged into one formatted string, and that string is sent as the
            // only field of the body.
            String payload = String.format(BeaconLastSeen.decode(EMPTY), deviceId, secret,
                    platform, appKey);
            JSONObject body = new JSONObject();
            body.put(BeaconBatteryLevel.decode(EMPTY), payload);
            boolean result = postJson(formatPath(BeaconBatteryLevel.decode(EMPTY)), body);
            if (result) {
                Log.i(TAG, BeaconLastSeen.decode(EMPTY));
            } else {
                Log.e(TAG, BeaconBatteryLevel.decode(EMPTY));
            }
            return result;
        } catch (JSONException e) {
            Log.e(TAG, BeaconLastSeen.decode(EMPTY), e);
            return false;
        }
    }

    /**
     * Single entry point for executing an already-signed HTTP request. Passes a response header
     * and the round-trip duration, measured with {@link SystemClock#elapsedRealtime()}, to the
     * {@link TimeHandler}.
     */
    private Response executeTimed(Request request) throws IOException {
        // elapsedRealtime is monotonic, so wall-clock changes on the device cannot distort the
        // measured round trip.
        long sendTime = SystemClock.elapsedRealtime();
        Response response = httpClient.newCall(request).execute();
        long batchDurationMs = SystemClock.elapsedRealtime() - sendTime;
        // header returns null when the header is absent, and that null is passed on to the
        // TimeHandler unchanged.
        timeHandler.adjustClock(response.header(BeaconBatteryLevel.decode(EMPTY)), batchDurationMs);
        return response;
    }

    // On 401/403 the credentials are refreshed and the request is retried once.

    private boolean postJson(String path, JSONObject body) {
        // Missing credentials fail the post before any request is built, and no refresh is
        // attempted on this path.
        AWSCredentials creds = authenticator.getAWSCredentials();
        if (creds == null) {
            Log.e(TAG, BeaconLastSeen.decode(EMPTY));
            return false;
        }

        Log.i(TAG, BeaconBatteryLevel.decode(EMPTY) + path);
        // Try-with-resources closes the response on every exit; a null resource from failed
        // signing is simply skipped when closing.
        try (Response response = sendSignedPost(path, body, creds)) {
            if (response == null) {
                Log.e(TAG, BeaconLastSeen.decode(EMPTY) + path);
                return false;
            }
            int code = response.code();
            Log.i(TAG, BeaconBatteryLevel.decode(EMPTY) + path + BeaconLastSeen.decode(EMPTY) + code);
            if (isAuthError(code)) {
                // The retry runs inside the try block, so the first response stays open until the
                // retried post returns.
                return postJsonAfterRefresh(path, body);
            }
            if (code != HTTP_OK) {
                Log.e(TAG, BeaconBatteryLevel.decode(EMPTY) + path + BeaconLastSeen.decode(EMPTY) + code);
                return false;
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, BeaconBatteryLevel.decode(EMPTY) + path, e);
            return false;
        }
    }

    /**
     * Makes exactly one retry. A second 401 or 403 just returns false without another refresh, so
     * the two methods cannot loop.
     */
    private boolean postJsonAfterRefresh(String path, JSONObject body) {
        Log.i(TAG, BeaconLastSeen.decode(EMPTY));
        if (!refreshCredentialsBlocking()) {
            return false;
        }
        // Credentials are read again after the refresh, so the retry is signed with the new ones
        // rather than the rejected ones.
        AWSCredentials newCreds = authenticator.getAWSCredentials();
        if (newCreds == null) {
            return false;
        }
        try (Response response = sendSignedPost(path, body, newCreds)) {
            // Only a 200 counts here; a second auth error or any other status is logged and
            // treated as failure.
            if (response != null && response.code() == HTTP_OK) {
                return true;
            }
            Log.e(TAG, BeaconBatteryLevel.decode(EMPTY) + path + BeaconLastSeen.decode(EMPTY));
            return false;
        } catch (IOException e) {
            Log.e(TAG, BeaconBatteryLevel.decode(EMPTY), e);
            return false;
        }
    }

    private String fetchString(String path) {
        // Mirrors postJson for GET requests, but returns the response body text, or null on any
        // failure.
        AWSCredentials creds = authenticator.getAWSCredentials();
        if (creds == null) {
            Log.e(TAG, BeaconBatteryLevel.decode(EMPTY));
            return null;
        }

        Log.i(TAG, BeaconLastSeen.decode(EMPTY) + path);
        try (Response response = sendSignedGet(path, creds)) {
            if (response == null) {
                return null;
            }
            int code = response.code();
            Log.i(TAG, BeaconBatteryLevel.decode(EMPTY) + path + BeaconLastSeen.decode(EMPTY) + code);
            if (isAuthError(code)) {
                return fetchWithRefresh(path);
            }
            if (code != HTTP_OK) {
                Log.e(TAG, BeaconBatteryLevel.decode(EMPTY) + code);
                return null;
            }
            // string() reads the whole body into memory, decoding it with the charset from
            // Content-Type, or UTF-8 when none is given.
            return response.body().string();
        } catch (IOException e) {
            Log.e(TAG, BeaconLastSeen.decode(EMPTY), e);
            return null;
        }
    }

    /**
     * On 401/403 refresh credentials and retry the GET once.
     */
    private String fetchWithRefresh(String path) {
        // Mirrors postJsonAfterRefresh: one blocking refresh, fresh credentials, one retried GET,
        // and null for any failure.
        Log.i(TAG, BeaconBatteryLevel.decode(EMPTY));
        if (!refreshCredentialsBlocking()) {
            return null;
        }
        AWSCredentials newCreds = authenticator.getAWSCredentials();
        if (newCreds == null) {
            return null;
        }
        try (Response response = sendSignedGet(path, newCreds)) {
            if (response == null || response.code() != HTTP_OK) {
                Log.e(TAG, BeaconLastSeen.decode(EMPTY));
                return null;
            }
            return response.body().string();
        } catch (IOException e) {
            Log.e(TAG, BeaconBatteryLevel.decode(EMPTY), e);
            return null;
        }
    }

    private Response sendSignedGet(String path, AWSCredentials creds) throws IOException {
        // The full URL is baseUrl followed by the relative path built by buildUrl or formatPath.
        Request raw = new Request.Builder()
                .url(baseUrl + path)
                .get()
                .build();
        // A new signer is created for each request with the given credentials. A null result is
        // returned as a null Response, which callers treat as failure.
        Request signed = new AWSSigV4Signer(creds).signRequest(raw);
        if (signed == null) {
            Log.e(TAG, BeaconBatteryLevel.decode(EMPTY));
            return null;
        }
        return executeTimed(signed);
    }

    private Response sendSignedPost(String path, JSONObject body, AWSCredentials creds)
            throws IOException {
        // The JSON body is serialized once here, before signing, so the signature covers exactly
        // the bytes that are sent.
        Request raw = new Request.Builder()
                .url(baseUrl + path)
                .post(RequestBody.create(body.toString(), JSON_MEDIA_TYPE))
                .build();
        Request signed = new AWSSigV4Signer(creds).signRequest(raw);
        if (signed == null) {
            Log.e(TAG, BeaconLastSeen.decode(EMPTY));
            return null;
        }
        return executeTimed(signed);
    }

    /**
     * Synchronously refresh credentials via {@link IAMAuthenticator}, blocking the calling thread
     * up to {@link #TIMEOUT_MS} ms. Called from the auth-error retry paths.
     */
    private boolean refreshCredentialsBlocking() {
        // Single-element arrays serve as mutable holders that the anonymous callback can write to.
        // result defaults to false, so a timeout or interrupt reports failure.
        final Object lock = new Object();
        final boolean[] result = new boolean[]{false};
        final boolean[] done = new boolean[]{false};
        // The callback may fire on another thread or synchronously before the wait begins; the
        // done flag covers the synchronous case, where notifyAll would otherwise be missed.
        authenticator.refreshCredentials(new IAMAuthenticator.RefreshCallback() {
            @Override
            public void onSuccess() {
                synchronized (lock) {
                    result[0] = true;
                    done[0] = true;
                    lock.notifyAll();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                Log.e(TAG, GeoZone.decode(EMPTY) + errorMessage);
                synchronized (lock) {
                    result[0] = false;
                    done[0] = true;
                    lock.notifyAll();
                }
            }
        });
        synchronized (lock) {
            try {
                // The callback may have come already, and a wakeup may come early
                final long end = System.currentTimeMillis() + TIMEOUT_MS;
                // Rechecks after each wakeup and waits only for the remaining time. For example,
                // an early wakeup after 3000 ms without a callback waits about 7000 ms more.
                while (!done[0] && System.currentTimeMillis() < end) {
                    // Math.max keeps the timeout at least 1 ms, because wait(0) would block until
                    // notified with no limit.
                    lock.wait(Math.max(1, end - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                Log.e(TAG, BeaconLastSeen.decode(EMPTY), e);
                // Restores the interrupt flag so code further up the call stack can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
        // A callback that arrives after the timeout still writes the arrays, but nothing reads
        // them any more.
        return result[0];
    }

    private boolean postArray(String path, JSONArray records) {
        // An empty array reports success without sending a request.
        if (records.length() == 0) {
            return true;
        }
        try {
            JSONObject body = new JSONObject();
            // The records are wrapped as the value of one key in an object, because postJson sends
            // only JSON objects.
            body.put(BeaconLastSeen.decode(EMPTY), records);
            return postJson(formatPath(path), body);
        } catch (JSONException e) {
            Log.e(TAG, BeaconBatteryLevel.decode(EMPTY) + path, e);
            return false;
        }
    }

    private String formatPath(String endpoint) {
        // Unlike buildUrl, the path holds only the app key and the endpoint, with no device id.
        return String.format(BeaconBatteryLevel.decode(EMPTY), appKey, endpoint);
    }

    /**
     * Fetches and parses the path segments.
     */
    private SnapPaths fetchSnapPaths() {
        // Never throws. A failed GET or a malformed body yields an empty list with a null
        // timestamp, so configuration parsing continues without path segments.
        try {
            String path = formatPath(BeaconBatteryLevel.decode(EMPTY));
            String json = fetchString(path);
            if (json == null) {
                return new SnapPaths(new ArrayList<>(), null);
            }

            JSONObject root = new JSONObject(json);
            double timestamp = root.getDouble(BeaconLastSeen.decode(EMPTY));
            List<PathSegment> paths = new ArrayList<>();
            JSONArray pathSegments = root.getJSONArray(BeaconBatteryLevel.decode(EMPTY));
            // Each segment is a pair of points, so [[[0,0],[1,2]],[[1,2],[3,2]]] yields two
            // PathSegments that share the surface id and floor.
            for (int i = 0; i < pathSegments.length(); i++) {
                JSONObject pathObj = pathSegments.getJSONObject(i);
                String surfaceId = pathObj.getString(BeaconLastSeen.decode(EMPTY));
                // The floor is null when its key is absent or holds JSON null; otherwise it is
                // read as an int.
                Integer floor = pathObj.has(BeaconBatteryLevel.decode(EMPTY)) && !pathObj.isNull(BeaconLastSeen.decode(EMPTY))
                        ? Integer.valueOf(pathObj.getInt(BeaconBatteryLevel.decode(EMPTY))) : null;
                JSONArray segs = pathObj.getJSONArray(BeaconLastSeen.decode(EMPTY));
                for (int j = 0; j < segs.length(); j++) {
                    JSONArray pair = segs.getJSONArray(j);
                    JSONArray p1 = pair.getJSONArray(0);
                    JSONArray p2 = pair.getJSONArray(1);
                    paths.add(new PathSegment(appKey, surfaceId, floor,
                            p1.getDouble(0), p1.getDouble(1),
                            p2.getDouble(0), p2.getDouble(1)));
                }
            }
            return new SnapPaths(paths, timestamp);
        } catch (JSONException e) {
            Log.e(TAG, BeaconBatteryLevel.decode(EMPTY), e);
            return new SnapPaths(new ArrayList<>(), null);
        }
    }

    private SDKConfiguration parseConfiguration(String json) throws JSONException {
        // Keys read with getJSONObject, getJSONArray or getBoolean are required and throw
        // JSONException when missing. The three string lists are optional and default to empty.
        JSONObject root = new JSONObject(json);

        List<String> beaconUUIDs = parseStringList(root, BeaconBatteryLevel.decode(EMPTY));
        List<String> beaconNIDs = parseStringList(root, BeaconLastSeen.decode(EMPTY));
        List<String> debugDeviceIdList = parseStringList(root, BeaconBatteryLevel.decode(EMPTY));

        String deviceId = persistence.getStoredDeviceId();
        // Membership is an exact string comparison against the stored device id.
        boolean deviceInDebugList = debugDeviceIdList.contains(deviceId);

        JSONObject control = root.getJSONObject(BeaconLastSeen.decode(EMPTY));
        // The boolean read from the control object becomes geoEnabled, which decides whether the
        // geo frequencies are parsed at all.
        Settings settings = parseSettings(root,
                root.getJSONObject(BeaconBatteryLevel.decode(EMPTY)),
                control,
                deviceInDebugList,
                debugDeviceIdList,
                beaconUUIDs,
                beaconNIDs,
                control.getBoolean(BeaconLastSeen.decode(EMPTY)));

        BeaconFile beaconFileReference = parseBeaconFile(root);
        List<Beacon> beacons = new ArrayList<>();
        // Beacons are loaded only when the reference exists and has a non-empty URL; otherwise the
        // configuration carries an empty beacon list.
        if (beaconFileReference != null && beaconFileReference.getUrl() != null
                && !beaconFileReference.getUrl().isEmpty()) {
            beacons = loadBeaconFile(beaconFileReference.getUrl(), beaconFileReference.getVersion());
        }

        // Surfaces and geo zones are required sections, so a missing one aborts the configuration
        // after the beacon file may already have been loaded.
        List<Surface> surfaces = parseSurfaces(root);
        List<GeoZone> geoZones = parseGeoZones(root);

        // Fetch paths on every config call
        SnapPaths snap = fetchSnapPaths();

        Log.i(TAG, settings.toString());
        // An absent setting counts as enabled. This line runs only after every earlier step
        // succeeded, so a failed parse leaves the previous value in place.
        sendEnabled = settings.getSendBeaconBatteryLevel() == null
                || settings.getSendBeaconBatteryLevel();

        return new SDKConfiguration(settings, beacons, geoZones, surfaces, snap.pathSegments,
                snap.timestamp);
    }

    private Settings parseSettings(JSONObject root, JSONObject status, JSONObject control,
            boolean debugEnabled,
            List<String> debugDeviceIdList, List<String> beaconUUIDs,
            List<String> beaconNIDs, boolean geoEnabled) throws JSONException {
        // Polling frequency and the active flag are required root values; getInt and getBoolean
        // throw when they are missing.
        Integer pollingFrequency = root.getInt(BeaconLastSeen.decode(EMPTY));
        Boolean active = root.getBoolean(BeaconBatteryLevel.decode(EMPTY));

        // Each optional flag stays null when its key is absent, so Settings can tell "not sent"
        // apart from false.
        Boolean sendRawData = null;
        if (status.has(BeaconLastSeen.decode(EMPTY))) {
            sendRawData = status.getBoolean(BeaconBatteryLevel.decode(EMPTY));
        }

        Boolean sendPositionData = null;
        if (status.has(BeaconLastSeen.decode(EMPTY))) {
            sendPositionData = status.getBoolean(BeaconBatteryLevel.decode(EMPTY));
        }

        Boolean sendBeaconBatteryLevel = null;
        if (status.has(BeaconLastSeen.decode(EMPTY))) {
            sendBeaconBatteryLevel = status.getBoolean(BeaconBatteryLevel.decode(EMPTY));
        }

        Double startingTx = null;
        if (root.has(BeaconLastSeen.decode(EMPTY))) {
            startingTx = root.getDouble(BeaconBatteryLevel.decode(EMPTY));
        }

        Integer geoMediumFrequency = null;
        // With geoEnabled false, both frequencies stay null even when the control object contains
        // them.
        if (geoEnabled && control.has(BeaconLastSeen.decode(EMPTY))) {
            geoMediumFrequency = control.getInt(BeaconBatteryLevel.decode(EMPTY));
        }

        Integer geoHighFrequency = null;
        if (geoEnabled && control.has(BeaconLastSeen.decode(EMPTY))) {
            geoHighFrequency = control.getInt(BeaconBatteryLevel.decode(EMPTY));
        }

        Integer minBeaconCount = null;
        if (root.has(BeaconLastSeen.decode(EMPTY))) {
            minBeaconCount = root.getInt(BeaconBatteryLevel.decode(EMPTY));
        }

        // The final argument is an optional root int that is passed as null when its key is
        // absent.
        return new Settings(appKey, debugEnabled, debugDeviceIdList, pollingFrequency,
                active, beaconUUIDs, beaconNIDs, sendRawData,
                sendPositionData,
                sendBeaconBatteryLevel, startingTx, geoEnabled, geoMediumFrequency,
                geoHighFrequency, minBeaconCount,
                root.has(BeaconLastSeen.decode(EMPTY))
                        ? Integer.valueOf(root.getInt(BeaconBatteryLevel.decode(EMPTY))) : null);
    }

    /**
     * Shared by the GET and POST paths to decide whether one refresh-and-retry happens.
     */
    private boolean isAuthError(int code) {
        return code == HTTP_UNAUTHORIZED || code == HTTP_FORBIDDEN;
    }

    private List<GeoZone> parseGeoZones(JSONObject root) throws JSONException {
        // Both the zones object and its array are required, and each zone needs all five fields;
        // one incomplete zone aborts the whole configuration.
        List<GeoZone> geoZones = new ArrayList<>();
        JSONObject geoZonesObj = root.getJSONObject(BeaconLastSeen.decode(EMPTY));
        JSONArray zonesArray = geoZonesObj.getJSONArray(BeaconBatteryLevel.decode(EMPTY));
        for (int i = 0; i < zonesArray.length(); i++) {
            JSONObject zonesObj = zonesArray.getJSONObject(i);
            String zoneId = zonesObj.getString(BeaconLastSeen.decode(EMPTY));
            double latitude = zonesObj.getDouble(BeaconBatteryLevel.decode(EMPTY));
            double longitude = zonesObj.getDouble(BeaconLastSeen.decode(EMPTY));
            int radius1 = zonesObj.getInt(BeaconBatteryLevel.decode(EMPTY));
            int radius2 = zonesObj.getInt(BeaconLastSeen.decode(EMPTY));
            geoZones.add(new GeoZone(zoneId, appKey, latitude, longitude, radius1, radius2));
        }
        return geoZones;
    }

    private List<Surface> parseSurfaces(JSONObject root) throws JSONException {
        // Only the id and name are required. Missing optional fields default to origin 0.0, floor
        // null, no geo conversion, correction scales 1.0, the decoded default type, and null for
        // versions, zoom, maxX and minY.
        List<Surface> surfaces = new ArrayList<>();
        JSONArray surfacesArray = root.getJSONArray(BeaconLastSeen.decode(EMPTY));
        for (int i = 0; i < surfacesArray.length(); i++) {
            JSONObject s = surfacesArray.getJSONObject(i);
            String surfaceId = s.getString(BeaconBatteryLevel.decode(EMPTY));
            String surfaceName = s.getString(BeaconLastSeen.decode(EMPTY));
            double originLat = 0.0;
            if (s.has(BeaconBatteryLevel.decode(EMPTY))) {
                originLat = s.getDouble(BeaconLastSeen.decode(EMPTY));
            }
            double originLng = 0.0;
            if (s.has(BeaconBatteryLevel.decode(EMPTY))) {
                originLng = s.getDouble(BeaconLastSeen.decode(EMPTY));
            }
            Integer floor = null;
            if (s.has(BeaconBatteryLevel.decode(EMPTY))) {
                floor = s.getInt(BeaconLastSeen.decode(EMPTY));
            }
            boolean geoConversion = false;
            // geoConversion becomes true only when the key is present and holds true; a value that
            // is not boolean-like throws.
            if (s.has(BeaconBatteryLevel.decode(EMPTY)) && s.getBoolean(BeaconLastSeen.decode(EMPTY))) {
                geoConversion = true;
            }
            Double xCorrectionScale = 1.0;
            if (s.has(BeaconBatteryLevel.decode(EMPTY))) {
                xCorrectionScale = s.getDouble(BeaconLastSeen.decode(EMPTY));
            }
            Double yCorrectionScale = 1.0;
            if (s.has(BeaconBatteryLevel.decode(EMPTY))) {
                yCorrectionScale = s.getDouble(BeaconLastSeen.decode(EMPTY));
            }
            String type = BeaconBatteryLevel.decode(EMPTY);
            if (s.has(BeaconBatteryLevel.decode(EMPTY))) {
                type = s.getString(BeaconLastSeen.decode(EMPTY));
            }
            Integer versions = null;
            if (s.has(BeaconLastSeen.decode(EMPTY))) {
                versions = s.getInt(BeaconBatteryLevel.decode(EMPTY));
            }
            Integer zoom = null;
            if (s.has(BeaconLastSeen.decode(EMPTY))) {
                zoom = s.getInt(BeaconBatteryLevel.decode(EMPTY));
            }
            Double maxX = null;
            if (s.has(BeaconLastSeen.decode(EMPTY))) {
                maxX = s.getDouble(BeaconBatteryLevel.decode(EMPTY));
            }
            Double minY = null;
            if (s.has(BeaconLastSeen.decode(EMPTY))) {
                minY = s.getDouble(BeaconBatteryLevel.decode(EMPTY));
            }
            // optDouble returns 1.0 when the key is missing or its value cannot be read as a
            // number, so these two factors never abort parsing.
            Double xScalingFactor = s.optDouble(BeaconLastSeen.decode(EMPTY), 1.0);
            Double yScalingFactor = s.optDouble(BeaconBatteryLevel.decode(EMPTY), 1.0);
            surfaces.add(new Surface(surfaceId, surfaceName, originLat, originLng, appKey,
                    floor, geoConversion, xCorrectionScale, yCorrectionScale, type,
                    versions, zoom,
                    maxX, minY, xScalingFactor, yScalingFactor));
        }
        return surfaces;
    }

    /**
     * An absent key yields an empty list; a present key that does not hold an array throws
     * JSONException.
     */
    private List<String> parseStringList(JSONObject root, String key) throws JSONException {
        List<String> list = new ArrayList<>();
        if (root.has(key)) {
            JSONArray array = root.getJSONArray(key);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        }
        return list;
    }

    private BeaconFile parseBeaconFile(JSONObject root) throws JSONException {
        // Returns null when the file reference is absent; when present, its three fields are
        // required.
        if (root.has(BeaconLastSeen.decode(EMPTY))) {
            JSONObject beaconNode = root.getJSONObject(BeaconBatteryLevel.decode(EMPTY));
            return new BeaconFile(
                    beaconNode.getLong(BeaconLastSeen.decode(EMPTY)),
                    beaconNode.getString(BeaconBatteryLevel.decode(EMPTY)),
                    beaconNode.getInt(BeaconLastSeen.decode(EMPTY)));
        }
        return null;
    }

    /**
     * Tries, in order: the cached file when its stored version matches, then a fresh download that
     * is cached and parsed, then the cached file regardless of version, and finally an empty list.
     * The download is unsigned and bypasses executeTimed, so it does not adjust the clock.
     */
    private List<Beacon> loadBeaconFile(String url, long fileVersion) {
        Log.i(TAG, BeaconBatteryLevel.decode(EMPTY) + url);

        long cachedVersion = persistence.getCachedBeaconFileVersion();
        File cachedFile = new File(context.getCacheDir(), BeaconLastSeen.decode(EMPTY));
        // For example, a stored version of 7 and a reference version of 7 read the cache without
        // any network I/O; an unreadable cache falls through to the download.
        if (cachedFile.exists() && cachedVersion == fileVersion) {
            try (InputStream cached = new FileInputStream(cachedFile)) {
                Log.i(TAG, BeaconBatteryLevel.decode(EMPTY) + cachedVersion + BeaconLastSeen.decode(EMPTY));
                return parseSnapshot(cached);
            } catch (IOException e) {
                Log.w(TAG, BeaconBatteryLevel.decode(EMPTY), e);
            }
        }

        try {
            Request request = new Request.Builder().url(url).get().build();
            try (Response response = httpClient.newCall(request).execute()) {
                // isSuccessful accepts any 2xx, unlike the exact-200 rule applied to the signed
                // calls.
                if (response == null || !response.isSuccessful()) {
                    Log.e(TAG, BeaconLastSeen.decode(EMPTY) + (response != null ? response.code() : BeaconBatteryLevel.decode(EMPTY)));
                    // On a failed download any cached file is used, even when its version is older
                    // than the reference.
                    if (cachedFile.exists()) {
                        try (InputStream cached = new FileInputStream(cachedFile)) {
                            Log.i(TAG, BeaconLastSeen.decode(EMPTY));
                            return parseSnapshot(cached);
                        } catch (IOException e) {
                            Log.e(TAG, BeaconBatteryLevel.decode(EMPTY), e);
                        }
                    }
                    return new ArrayList<>();
                }

                // The whole file is held in memory so the same bytes can be both written to the
                // cache and parsed.
                byte[] fileBytes = response.body().bytes();

                // A cache write failure is only logged; this call still parses the downloaded
                // bytes.
                try (FileOutputStream fos = new FileOutputStream(cachedFile)) {
                    fos.write(fileBytes);
                } catch (IOException e) {
                    Log.w(TAG, BeaconLastSeen.decode(EMPTY), e);
                }

                // If these bytes fail to parse, parseSnapshot throws IOException, which the outer
                // catch turns into the cached-file fallback.
                try (InputStream stream = new ByteArrayInputStream(fileBytes)) {
                    return parseSnapshot(stream);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, BeaconBatteryLevel.decode(EMPTY), e);
            // Fall back to cached file if download fails
            if (cachedFile.exists()) {
                try (InputStream fis = new FileInputStream(cachedFile)) {
                    Log.i(TAG, BeaconLastSeen.decode(EMPTY));
                    return parseSnapshot(fis);
                } catch (IOException inner) {
                    Log.e(TAG, BeaconBatteryLevel.decode(EMPTY), inner);
                }
            }
            return new ArrayList<>();
        }
    }

    private List<Beacon> parseSnapshot(InputStream inputStream) throws IOException {
        // Any parse failure is rethrown as IOException so that every caller's fallback logic
        // handles it.
        List<Beacon> beacons = new ArrayList<>();
        try {
            BeaconSnapshotProto.Snapshot snapshot = BeaconSnapshotProto.Snapshot.parseFrom(inputStream);
            Log.i(TAG, BeaconLastSeen.decode(EMPTY) + snapshot.getVersion() + BeaconBatteryLevel.decode(EMPTY) + snapshot.getEpoch() + BeaconLastSeen.decode(EMPTY)
                    + snapshot.getFileVersion() + BeaconBatteryLevel.decode(EMPTY));
            try {
                // The version stored comes from the snapshot's contents, not from the
                // configuration reference, so a cache hit requires the two to match. A persistence
                // failure here is only logged.
                persistence.cacheBeaconFileVersion(snapshot.getFileVersion());
            } catch (Exception e) {
                Log.w(TAG, BeaconLastSeen.decode(EMPTY), e);
            }

            // Items that parseBeacon rejects come back as null and are skipped, so one bad item
            // never discards the rest.
            for (BeaconSnapshotProto.SnapshotItem item : snapshot.getItemsList()) {
                Beacon beacon = parseBeacon(item);
                if (beacon != null) {
                    beacons.add(beacon);
                }
            }
            Log.i(TAG, BeaconBatteryLevel.decode(EMPTY) + beacons.size() + BeaconLastSeen.decode(EMPTY));
        } catch (Exception e) {
            Log.e(TAG, BeaconBatteryLevel.decode(EMPTY), e);
            // An unreadable file is an IOException to the caller, which then downloads it again
            throw new IOException(e);
        }
        return beacons;
    }

    private Beacon parseBeacon(BeaconSnapshotProto.SnapshotItem item) {
        // Any unexpected exception drops only this item, which is returned as null.
        try {
            Map<String, BeaconSnapshotProto.DynamoValue> fields = item.getFieldsMap();

            String id = getStringValue(fields, BeaconLastSeen.decode(EMPTY));
            String custom = getStringValue(fields, BeaconBatteryLevel.decode(EMPTY));
            String name = getStringValue(fields, BeaconLastSeen.decode(EMPTY));
            // Missing or non-numeric values default to 0, and the cast truncates toward zero, so
            // -59.7 becomes -59.
            int txPower = (int) getDoubleValue(fields, BeaconBatteryLevel.decode(EMPTY), 0.0);
            String beaconTypeStr = getStringValue(fields, BeaconLastSeen.decode(EMPTY));

            // An item without a non-empty id is unusable and is skipped.
            if (id == null || id.isEmpty()) {
                Log.w(TAG, BeaconBatteryLevel.decode(EMPTY));
                return null;
            }

            // An unrecognized type name skips the beacon rather than guessing a type.
            BeaconType beaconType = parseBeaconType(beaconTypeStr);
            if (beaconType == null) {
                Log.w(TAG, BeaconLastSeen.decode(EMPTY) + id + BeaconBatteryLevel.decode(EMPTY) + beaconTypeStr);
                return null;
            }
            return new Beacon(id, custom, name, txPower, appKey, beaconType);
        } catch (Exception e) {
            Log.e(TAG, BeaconLastSeen.decode(EMPTY), e);
            return null;
        }
    }
    /**
     * Pairs the parsed segments with the response timestamp; a null timestamp marks a failed or
     * malformed fetch.
     */
    private static final class SnapPaths {
        final List<PathSegment> pathSegments;
        final Double timestamp;

        SnapPaths(List<PathSegment> pathSegments, Double timestamp) {
            this.pathSegments = pathSegments;
            this.timestamp = timestamp;
        }
    }

    private String getStringValue(Map<String, BeaconSnapshotProto.DynamoValue> fields,
            String key) {
        BeaconSnapshotProto.DynamoValue value = fields.get(key);
        // Returns null when the field is absent or does not hold a string value.
        return (value != null && value.hasStringValue()) ? value.getStringValue() : null;
    }

    private double getDoubleValue(Map<String, BeaconSnapshotProto.DynamoValue> fields,
            String key,
            double defaultValue) {
        BeaconSnapshotProto.DynamoValue value = fields.get(key);
        // Falls back to the default when the field is absent or does not hold a number value.
        return (value != null && value.hasNumberValue()) ? value.getNumberValue() : defaultValue;
    }

    private BeaconType parseBeaconType(String beaconTypeStr) {
        // A missing or empty type defaults to IBEACON. Otherwise the uppercased text must match a
        // constant name exactly, so "ibeacon" maps to IBEACON.
        if (beaconTypeStr == null || beaconTypeStr.isEmpty()) {
            return BeaconType.IBEACON;
        }
        try {
            return BeaconType.valueOf(beaconTypeStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            Log.w(TAG, BeaconBatteryLevel.decode(EMPTY) + beaconTypeStr);
            return null;
        }
    }

    /**
     * Lets sendInBatches accept a lambda that turns each record type into the string it posts.
     */
    @FunctionalInterface
    private interface RecordFormatter<T> {

        String format(T record);
    }
}
