/*
 * Connects the device to a remote simulation service over a WebSocket, receives replay messages
 * that carry lists of GPS or IPS positions, and feeds those positions one at a time, at a fixed
 * interval, into the registered GPS and IPS sinks. The constructor reads the token's claims and
 * collects device details. connect() then opens the socket, and AppSyncListener drives the
 * exchange: one message type triggers the handshake built by buildHandshakeMessage, and another
 * triggers an HTTP start status and a SimLogger. Replays run as delayed callbacks on two
 * main-looper handlers, which clearScheduledCallbacks empties whenever a new replay begins or the
 * session resets. stop() and the listener share the stopped flag and the logger under the
 * session's lock.
 */
package net.pelvevik.android.core.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.pelvevik.android.core.Configuration;
import net.pelvevik.android.core.Credentials;
import net.pelvevik.android.core.PelveVik;
import net.pelvevik.android.core.ForegroundServiceConfig;
import net.pelvevik.android.core.SimulationCallback;
import net.pelvevik.android.core.modules.BeaconLastSeen;
import net.pelvevik.android.core.modules.GeoZone;
import net.pelvevik.android.core.modules.GpsSimulationSink;
import net.pelvevik.android.core.modules.IpsSimulationSink;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor throws when the token cannot be parsed or has expired, so a session object
 * exists only for a token that passed parseToken.
 */
final class SimulationSession {

    /**
     * Goes into the handshake's data object, which is then serialized to a string inside the
     * extensions object.
     */
    private static final String SUBSCRIPTION_QUERY = Constants.decode("");
    /**
     * Used when a replay wrapper has no interval field; for example, 30 entries at 1000 ms each
     * take about 30 seconds to replay.
     */
    private static final long DEFAULT_INTERVAL_MS = 1000;

    /**
     * The handshake and the message sent from stop() before closing both carry this value, so they
     * refer to the same subscription.
     */
    private final String subscriptionId;
    /**
     * Claim value returned by parseToken; it is sent in the handshake's connection auth, in every
     * body built by postToServer, and to SimLogger.
     */
    private final String tokenSessionId;
    private final String token;
    private final String serverUrl;
    private final String appSyncApiKey;
    /**
     * Target of postToServer and of SimLogger; it is assembled from two decoded pieces around
     * appSyncApiKey.
     */
    private final String httpUrl;

    private final CoreImpl coreImpl;
    private final List<GpsSimulationSink> gpsSinks;
    private final List<IpsSimulationSink> ipsSinks;
    /**
     * Run by resetSession after a server disconnect, an error, a socket failure or a close; it may
     * be null, as resetSession checks.
     */
    private final Runnable onStopCallback;
    @Nullable
    private final SimulationCallback callback;

    /**
     * Built once in the constructor; its device id field identifies the device in status posts and
     * in the SimLogger.
     */
    private final JSONObject deviceInfo;

    private final OkHttpClient httpClient;
    /**
     * Volatile because connect() sets it while stop() reads and clears it, possibly from another
     * thread.
     */
    private volatile WebSocket socket;

    /**
     * Set only in stop(), under the session's lock; the listener reads it to suppress callbacks
     * after an explicit stop and to avoid starting a logger.
     */
    private volatile boolean stopped = false;

    /**
     * Drives the GPS replay; because it runs on the main looper, sink injections happen on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Drives the IPS replay, also on the main looper; clearScheduledCallbacks empties it together
     * with mainHandler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created when the server's start message arrives and handed back in stop(); every read and
     * write of this field happens under the session's lock.
     */
    private volatile SimLogger logger;


    SimulationSession(
            Configuration config,
            CoreImpl coreImpl,
            String token,
            String sdkDeviceId,
            List<GpsSimulationSink> gpsSinks,
            List<IpsSimulationSink> ipsSinks,
            Runnable onStopCallback,
            @Nullable SimulationCallback callback) throws Exception {

        // A fresh id per instance, so two sessions never share a subscription id.
        this.subscriptionId = UUID.randomUUID().toString();

        // Starts from a decoded default and is replaced by a config constant only when the custom
        // fields contain the looked-up key.
        String serverEnv = Constants.decode("");
        if (config.getCustomFields() != null
                && config.getCustomFields().containsKey(Constants.decode(""))) {
            serverEnv = Constants.getConfigConstant("", config.getCustomFields().get(Constants.decode("")));
        }

        // Same pattern for the socket URL: a decoded default, overridden from the custom fields
        // when the key is present.
        String wsURL = Constants.decode("");
        if (config.getCustomFields() != null && config.getCustomFields().containsKey(Constants.decode(""))) {
            wsURL = Constants.getConfigConstant("", config.getCustomFields().get(Constants.decode("")));
        }
        this.appSyncApiKey = serverEnv;
        this.serverUrl = wsURL;
        this.httpUrl = SDKStatus.decode("") + appSyncApiKey + Credentials.decode("");

        this.coreImpl = coreImpl;
        this.token = token;
        this.gpsSinks = gpsSinks;
        this.ipsSinks = ipsSinks;
        this.onStopCallback = onStopCallback;
        this.callback = callback;

        Log.d("", SDKStatus.decode("") + gpsSinks.size() + Credentials.decode("") + ipsSinks.size());

        // parseToken throws on a malformed or expired token, so construction stops here before the
        // HTTP client is built.
        this.tokenSessionId = parseToken(token);
        this.deviceInfo = buildDeviceInfo(config.getContext(), sdkDeviceId);

        Log.i("", SDKStatus.decode("") + tokenSessionId + Credentials.decode("")
                + deviceInfo.optString(SDKStatus.decode("")));

        // A read timeout of 0 disables it, so the long-lived socket is not dropped while no replay
        // data arrives.
        this.httpClient = new OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
    }




    /**
     * Returns as soon as OkHttp starts the connection; the handshake continues asynchronously in
     * AppSyncListener.onOpen and onMessage.
     */
    void connect() throws Exception {
        JSONObject authJson = new JSONObject();
        authJson.put(SDKStatus.decode(""), token);
        authJson.put(Credentials.decode(""), appSyncApiKey);
        // The URL-safe, unpadded, unwrapped form keeps '+', '/', '=' and line breaks out of the
        // URL; for example, 16 bytes encode to 22 characters instead of 24.
        String authBase64 = Base64.encodeToString(
                authJson.toString().getBytes(StandardCharsets.UTF_8),
                Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        String fullURL = serverUrl
                + SDKStatus.decode("") + authBase64 + Credentials.decode("");

        Log.d("", SDKStatus.decode("") + serverUrl);
        Log.d("", Credentials.decode("") + appSyncApiKey + SDKStatus.decode("")
                + authBase64.length());

        Request request = new Request.Builder()
                .url(fullURL)
                .addHeader(Credentials.decode(""), SDKStatus.decode(""))
                .build();

        socket = httpClient.newWebSocket(request, new AppSyncListener());
        Log.d("", Credentials.decode("") + subscriptionId);
    }

    /**
     * The order matters: the flag and the logger are swapped under the lock first, so a start
     * message racing this call either sees stopped or leaves a logger that is stopped here. Then
     * the stop status is posted, pending replays are cleared, and the socket is told to drop the
     * subscription before it is closed.
     */
    void stop() {
        Log.d("", SDKStatus.decode(""));
        SimLogger currentLogger;
        synchronized (this) {
            stopped = true;
            currentLogger = logger;
            logger = null;
        }
        if (currentLogger != null) {
            MainLogger.removeLogger(currentLogger);
            currentLogger.stop();
        }
        notifyStopped();
        mainHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);

        WebSocket ws = socket;
        if (ws != null) {
            // Sending can fail on a socket that is already broken; the failure is ignored because
            // close() follows anyway.
            try {
                JSONObject msg = new JSONObject();
                msg.put(Credentials.decode(""), subscriptionId);
                msg.put(SDKStatus.decode(""), Credentials.decode(""));
                ws.send(msg.toString());
                Log.d("", SDKStatus.decode(""));
            } catch (Exception ignored) {
                // the socket is closed below either way
            }
            // Code 1000 is the normal-closure status defined by the WebSocket standard. The
            // resulting onClosed still runs resetSession, but stopped suppresses the callback.
            ws.close(1000, Credentials.decode(""));
            // Clearing the field makes a repeated stop() skip the socket branch.
            socket = null;
            Log.i("", SDKStatus.decode(""));
            return;
        }
        Log.d("", Credentials.decode(""));
    }

    /**
     * The nesting is tokenSessionId inside connectionAuth, which sits inside dataObj next to
     * SUBSCRIPTION_QUERY. dataObj goes into extensions as a string, and the token/key object goes
     * one level deeper.
     */
    private String buildHandshakeMessage() throws Exception {
        JSONObject connectionAuth = new JSONObject();
        connectionAuth.put(SDKStatus.decode(""), tokenSessionId);

        JSONObject dataObj = new JSONObject();
        dataObj.put(Credentials.decode(""), SUBSCRIPTION_QUERY);
        dataObj.put(SDKStatus.decode(""), connectionAuth);

        JSONObject auth = new JSONObject();
        auth.put(Credentials.decode(""), token);
        auth.put(SDKStatus.decode(""), appSyncApiKey);

        JSONObject extensions = new JSONObject();
        extensions.put(Credentials.decode(""), dataObj.toString());
        extensions.put(SDKStatus.decode(""), new JSONObject().put(Credentials.decode(""), auth));

        JSONObject message = new JSONObject()
                .put(SDKStatus.decode(""), subscriptionId)
                .put(Credentials.decode(""), SDKStatus.decode(""))
                .put(Credentials.decode(""), extensions);

        Log.d("", SDKStatus.decode("") + subscriptionId
                + Credentials.decode("") + tokenSessionId);
        return message.toString();
    }



    /**
     * Walks two nested objects down to dataObj; a missing object or a missing replay type throws,
     * and onMessage's catch logs that exception. Starting either replay first clears the pending
     * callbacks, so a new list replaces one in progress instead of interleaving with it.
     */
    private void handleServerMessage(JSONObject messageObj) throws Exception {
        Log.d("", SDKStatus.decode("") + messageObj.toString());

        JSONObject extensions = messageObj
                .getJSONObject(Credentials.decode(""))
                .getJSONObject(SDKStatus.decode(""));
        JSONObject dataObj = extensions.getJSONObject(Credentials.decode(""));

        String replayType = dataObj.getString(SDKStatus.decode(""));
        // The data payload is optional and falls back to a decoded default; only the replay
        // branches parse it as JSON.
        String jsonData = dataObj.optString(Credentials.decode(""), SDKStatus.decode(""));

        if (replayType.equals(Credentials.decode(""))) {
            JSONObject gpsWrapper = new JSONObject(jsonData);
            JSONArray entries = gpsWrapper.getJSONArray(SDKStatus.decode(""));
            long interval = gpsWrapper.optLong(Credentials.decode(""), DEFAULT_INTERVAL_MS);
            Log.d("", SDKStatus.decode("")
                    + entries.length() + Credentials.decode("")
                    + interval + SDKStatus.decode(""));
            clearScheduledCallbacks();
            replayGpsEntries(entries, 0, interval);
        } else if (replayType.equals(SDKStatus.decode(""))) {
            JSONObject ipsWrapper = new JSONObject(jsonData);
            JSONArray ipsEntries = ipsWrapper.getJSONArray(Credentials.decode(""));
            long ipsInterval = ipsWrapper.optLong(SDKStatus.decode(""), DEFAULT_INTERVAL_MS);
            Log.d("", Credentials.decode("")
                    + ipsEntries.length() + SDKStatus.decode("")
                    + ipsInterval + Credentials.decode(""));
            clearScheduledCallbacks();
            replayIpsEntries(ipsEntries, 0, ipsInterval);
        } else if (replayType.equals(Credentials.decode(""))) {
            Log.i("", SDKStatus.decode(""));
            if (callback != null) callback.onSimulationDisconnected();
            // The callback runs before resetSession, whether or not stop() was already called.
            resetSession();
        } else if (replayType.equals(SDKStatus.decode(""))
                || replayType.equals(Credentials.decode(""))) {
            // these types need no action
        } else {
            Log.w("", Credentials.decode("") + replayType);
        }
    }


    /**
     * Each call dispatches entry index and then schedules the next index after interval ms,
     * stopping once index reaches the length. For example, 3 entries at 500 ms dispatch at about
     * 0, 500 and 1000 ms, and a last call at 1500 ms only logs.
     */
    private void replayIpsEntries(JSONArray entries, int index, long interval) {
        if (index >= entries.length()) {
            Log.d("", Credentials.decode("")
                    + entries.length() + SDKStatus.decode(""));
            return;
        }

        try {
            JSONObject entry = entries.getJSONObject(index);
            double lat = entry.getDouble(Credentials.decode(""));
            double lon = entry.getDouble(SDKStatus.decode(""));
            // Missing speed and heading default to 0.0; a missing tag becomes null through the
            // optString default.
            double speedKmh = entry.optDouble(Credentials.decode(""), 0.0);
            double headingDeg = entry.optDouble(SDKStatus.decode(""), 0.0);
            String tag = entry.optString(Credentials.decode(""), null);

            Log.d("", SDKStatus.decode("") + (index + 1)
                    + Credentials.decode("") + entries.length()
                    + SDKStatus.decode("") + lat + Credentials.decode("")
                    + lon + SDKStatus.decode("") + tag);

            // An exception from a sink is caught below, like a bad entry, so later entries still
            // play.
            dispatchIps(lat, lon, speedKmh, headingDeg, tag);
        } catch (Exception e) {
            Log.e("", Credentials.decode("") + index, e);
        }
        // The next entry follows even when this one could not be read
        handler.postDelayed(
                () -> replayIpsEntries(entries, index + 1, interval), interval);
    }

    private void dispatchIps(double lat, double lon, double speedKmh,
                             double headingDeg, String tag) {
        Log.d("", Credentials.decode("") + lat + SDKStatus.decode("")
                + lon + Credentials.decode("") + speedKmh + SDKStatus.decode("")
                + headingDeg + Credentials.decode("") + tag
                + SDKStatus.decode("") + ipsSinks.size());
        // Sinks are called in list order; one sink throwing skips the remaining sinks for this
        // entry only.
        for (IpsSimulationSink sink : ipsSinks) {
            sink.injectIpsPosition(lat, lon, speedKmh, headingDeg, tag);
        }
    }



    /**
     * Same self-scheduling chain as the IPS replay, but on mainHandler, which removes the GPS
     * chain and the IPS chain together because clearScheduledCallbacks empties both handlers.
     */
    private void replayGpsEntries(JSONArray entries, int index, long interval) {
        if (index >= entries.length()) {
            Log.d("", Credentials.decode("")
                    + entries.length() + SDKStatus.decode(""));
            return;
        }

        try {
            JSONObject entry = entries.getJSONObject(index);
            double lat = entry.getDouble(Credentials.decode(""));
            double lon = entry.getDouble(SDKStatus.decode(""));
            // A missing accuracy defaults to 10.0 and is narrowed to float for the sink.
            float accuracy = (float) entry.optDouble(Credentials.decode(""), 10.0);
            // The tag stays null unless the entry has the key being checked.
            String tag = entry.has(SDKStatus.decode(""))
                    ? entry.getString(Credentials.decode("")) : null;

            Log.d("", SDKStatus.decode("") + (index + 1)
                    + Credentials.decode("") + entries.length()
                    + SDKStatus.decode("") + lat + Credentials.decode("")
                    + lon + SDKStatus.decode("") + accuracy
                    + Credentials.decode("") + tag);

            dispatchGps(lat, lon, accuracy, tag);
        } catch (Exception e) {
            Log.e("", SDKStatus.decode("") + index, e);
        }
        // The next entry follows even when this one could not be read
        mainHandler.postDelayed(
                () -> replayGpsEntries(entries, index + 1, interval), interval);
    }


    /**
     * Runs on the main thread through mainHandler; the sinks receive entries in the same order as
     * the array.
     */
    private void dispatchGps(double lat, double lon, float accuracy, @Nullable String tag) {
        Log.d("", SDKStatus.decode("") + lat + Credentials.decode("")
                + lon + SDKStatus.decode("") + accuracy
                + Credentials.decode("") + tag + SDKStatus.decode("") + gpsSinks.size());
        for (GpsSimulationSink sink : gpsSinks) {
            sink.injectLocation(lat, lon, accuracy, tag);
        }
    }


    /**
     * Wraps the message as a string inside a data object with tokenSessionId and sends it with the
     * token as a header. The call is queued asynchronously, and a failure is only logged, never
     * retried.
     */
    private void postToServer(JSONObject messageObj) {
        try {
            JSONObject dataObj = new JSONObject();
            dataObj.put(Credentials.decode(""), tokenSessionId);
            dataObj.put(SDKStatus.decode(""), messageObj.toString());

            JSONObject root = new JSONObject();
            root.put(Credentials.decode(""), SDKStatus.decode(""));
            root.put(Credentials.decode(""), dataObj);

            Request request = new Request.Builder()
                    .url(httpUrl)
                    .post(RequestBody.create(root.toString(), MediaType.parse(SDKStatus.decode(""))))
                    .addHeader(Credentials.decode(""), token)
                    .build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Log.e("", BeaconLastSeen.decode("") + e.getMessage());
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response)
                        throws IOException {
                    Log.d("", GeoZone.decode("") + response.code());
                    // Closing the response releases its body and connection back to OkHttp.
                    response.close();
                }
            });
        } catch (Exception e) {
            Log.e("", SDKStatus.decode(""), e);
        }
    }

    /**
     * Called from stop() before the socket closes, so the status post is queued even when the
     * socket is already gone.
     */
    private void notifyStopped() {
        try {
            JSONObject msg = new JSONObject();
            msg.put(Credentials.decode(""), deviceInfo.optString(SDKStatus.decode("")));
            msg.put(Credentials.decode(""), SDKStatus.decode(""));
            postToServer(msg);
        } catch (Exception e) {
            Log.e("", Credentials.decode(""), e);
        }
    }

    /**
     * Called once the server confirms the subscription; the SDK status is optional, and if reading
     * it fails the status is still posted without it.
     */
    private void sendStartStatus() {
        try {
            JSONObject msg = new JSONObject();
            msg.put(Credentials.decode(""), deviceInfo.optString(SDKStatus.decode("")));
            msg.put(Credentials.decode(""), SDKStatus.decode(""));
            msg.put(Credentials.decode(""), SDKStatus.decode(""));
            try {
                msg.put(Credentials.decode(""), coreImpl.getSdkStatusJson());
            } catch (Exception ignored) {}
            postToServer(msg);
        } catch (Exception e) {
            Log.e("", SDKStatus.decode(""), e);
        }
    }

    /**
     * Every failure is logged and the partly filled object is still returned, so deviceInfo is
     * never null.
     */
    private static JSONObject buildDeviceInfo(Context context, String sdkDeviceId) {
        JSONObject info = new JSONObject();
        try {
            info.put(Credentials.decode(""), sdkDeviceId);
            info.put(SDKStatus.decode(""),
                    Build.MANUFACTURER + Credentials.decode("") + Build.MODEL);
            info.put(SDKStatus.decode(""),
                    Credentials.decode("") + Build.VERSION.RELEASE + SDKStatus.decode("")
                            + Build.VERSION.SDK_INT + Credentials.decode(""));
            info.put(SDKStatus.decode(""), "");
            try {
                PackageInfo pInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                info.put(Credentials.decode(""), pInfo.versionName);
            } catch (PackageManager.NameNotFoundException ignored) {}
        } catch (Exception e) {
            Log.e("", SDKStatus.decode(""), e);
        }
        return info;
    }

    /**
     * Splits the token on a decoded separator, requires at least three parts, and decodes the
     * second part as URL-safe Base64 JSON claims. It checks expiry and returns one of two session
     * claims.
     */
    private static String parseToken(String token) throws Exception {
        String[] parts = token.split(SDKStatus.decode(""));
        Log.d("", Credentials.decode("") + parts.length
                + SDKStatus.decode(""));
        if (parts.length < 3) {
            throw new IllegalArgumentException(Credentials.decode("") + parts.length);
        }
        byte[] decoded = Base64.decode(parts[1], Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        String payload = new String(decoded, StandardCharsets.UTF_8);
        Log.d("", SDKStatus.decode("") + payload);
        JSONObject claims = new JSONObject(payload);

        // The first matching claim wins; when neither claim is present, the token is rejected.
        String tokenSessionIDLabel = null;
        if (claims.has(Credentials.decode(""))) {
            tokenSessionIDLabel = SDKStatus.decode("");
        } else if (claims.has(Credentials.decode(""))) {
            tokenSessionIDLabel = SDKStatus.decode("");
        }
        if (tokenSessionIDLabel == null) {
            throw new IllegalArgumentException(Credentials.decode(""));
        }

        // The expiry is read in seconds and compared with the current time divided by 1000. For
        // example, exp 1000 and now 1060 give a rejection 60 seconds past expiry; a missing exp
        // reads as 0, which skips the check.
        long exp = claims.optLong(SDKStatus.decode(""), 0);
        long now = System.currentTimeMillis() / 1000;
        Log.d("", Credentials.decode("") + exp
                + SDKStatus.decode("") + now
                + (exp > 0 ? Credentials.decode("") + (exp - now)
                + SDKStatus.decode("") : Credentials.decode("")));

        if (exp > 0 && exp < now) {
            throw new IllegalArgumentException(SDKStatus.decode("")
                    + (now - exp) + Credentials.decode(""));
        }
        return claims.getString(tokenSessionIDLabel);
    }


    /**
     * Does not close the socket itself; it cancels pending replays and hands control back through
     * onStopCallback.
     */
    private void resetSession() {
        Log.i("", SDKStatus.decode(""));
        clearScheduledCallbacks();
        if (onStopCallback != null) onStopCallback.run();
    }

    private void clearScheduledCallbacks() {
        mainHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
    }



    /**
     * OkHttp calls these methods on its own threads, not on the main looper, so shared state goes
     * through volatile fields and the session's lock.
     */
    private final class AppSyncListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Log.i("", ForegroundServiceConfig.decode("")
                    + response.code());
            // The server's reply to this opening message arrives in onMessage and triggers the
            // handshake.
            webSocket.send(PelveVik.decode(""));
            Log.d("", ForegroundServiceConfig.decode(""));
        }

        @Override
        public void onMessage(@NonNull WebSocket webSocket, @NonNull String text) {
            Log.d("", PelveVik.decode("") + text);
            try {
                JSONObject msg = new JSONObject(text);
                String type = msg.getString(ForegroundServiceConfig.decode(""));

                if (type.equals(PelveVik.decode(""))) {
                    JSONObject payload = msg.optJSONObject(ForegroundServiceConfig.decode(""));
                    // Yields -1 when the payload or its field is missing; the value is only
                    // logged.
                    long ttlMs = payload != null
                            ? payload.optLong(PelveVik.decode(""), -1) : -1;
                    Log.i("", ForegroundServiceConfig.decode("")
                            + ttlMs);

                    String handshake = buildHandshakeMessage();
                    webSocket.send(handshake);
                    Log.i("", PelveVik.decode("")
                            + tokenSessionId);
                } else if (type.equals(ForegroundServiceConfig.decode(""))) {
                    Log.i("", ForegroundServiceConfig.decode("")
                            + msg.optString(PelveVik.decode("")));
                    // Posted before the stopped check, so a start status can still be sent just
                    // after stop().
                    sendStartStatus();
                    // Under the session's lock, so a stop() either comes first and no logger
                    // starts, or comes after and finds the logger to stop
                    synchronized (SimulationSession.this) {
                        // Returning here also skips onSimulationConnected, so a stopped session
                        // reports no connection.
                        if (stopped) return;
                        logger = new SimLogger(httpClient, token,
                                tokenSessionId, httpUrl,
                                deviceInfo.optString(ForegroundServiceConfig.decode("")));
                        MainLogger.addLogger(logger);
                        logger.start();
                    }
                    if (callback != null) callback.onSimulationConnected();
                } else if (type.equals(PelveVik.decode(""))) {
                    // Replay data is handed to handleServerMessage, which may start a replay or
                    // reset the session.
                    handleServerMessage(msg);
                } else if (type.equals(ForegroundServiceConfig.decode(""))) {
                    Log.d("", PelveVik.decode(""));
                } else if (type.equals(PelveVik.decode(""))) {
                    Log.i("", ForegroundServiceConfig.decode(""));
                    // After an explicit stop only the callback is suppressed; resetSession still
                    // runs.
                    if (!stopped && callback != null) callback.onSimulationDisconnected();
                    resetSession();
                } else if (type.equals(ForegroundServiceConfig.decode(""))) {
                    Log.e("", PelveVik.decode("") + text);
                    // Each error branch reports a decoded message to the callback and then resets,
                    // just as a disconnect does.
                    if (!stopped && callback != null) callback.onSimulationError(ForegroundServiceConfig.decode(""));
                    resetSession();
                } else if (type.equals(PelveVik.decode(""))) {
                    Log.e("", PelveVik.decode("") + text);
                    if (!stopped && callback != null) callback.onSimulationError(ForegroundServiceConfig.decode(""));
                    resetSession();
                } else {
                    Log.w("", PelveVik.decode("") + type
                            + ForegroundServiceConfig.decode("") + text);
                }
            } catch (Exception e) {
                Log.e("", PelveVik.decode("") + text, e);
            }
        }

        @Override
        public void onFailure(@NonNull WebSocket webSocket, Throwable t, Response response) {
            String detail = response != null
                    ? ForegroundServiceConfig.decode("") + response.code()
                    + PelveVik.decode("") + readBodySafely(response)
                    : "";
            Log.e("", ForegroundServiceConfig.decode("")
                    + t.getMessage() + detail);
            if (!stopped && callback != null) callback.onSimulationError(PelveVik.decode("") + t.getMessage());
            resetSession();
        }

        @Override
        public void onClosed(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
            Log.i("", ForegroundServiceConfig.decode("")
                    + code + PelveVik.decode("") + reason);
            if (!stopped && callback != null) callback.onSimulationDisconnected();
            resetSession();
        }
    }

    /**
     * peekBody reads at most 512 bytes without consuming the body, and any exception yields a
     * decoded fallback text instead.
     */
    private static String readBodySafely(Response response) {
        try {
            return response.peekBody(512).string();
        } catch (Exception e) {
            return Credentials.decode("");
        }
    }
}
