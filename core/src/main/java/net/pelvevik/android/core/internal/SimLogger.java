/*
 * Buffers log entries in memory and sends them in batches as JSON over HTTP. log() appends to a
 * capped list under the object's lock, and takePending() copies and clears that list under the
 * same lock. A single-thread scheduled executor drains the list every few seconds once start() is
 * called. flush() cancels the periodic job, queues one last send and shuts the executor down.
 * start() has to be called before flush() or stop(), because the executor accepts no new tasks
 * after shutdown.
 */
package net.pelvevik.android.core.internal;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.events.EventTask;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

final class SimLogger implements CCLogger {

    /**
     * When 100 entries are waiting, log() discards new ones until the next send empties the list.
     */
    private static final int MAX_ENTRIES = 100;
    /**
     * Serves as both the initial delay and the gap between the end of one run and the start of the
     * next, so the first send happens about 5 seconds after start().
     */
    private static final int FLUSH_INTERVAL_SECONDS = 5;

    private final OkHttpClient httpClient;
    private final String authToken;
    private final String deviceId;
    private final String url;
    private final String clientId;

    /**
     * Each entry holds four strings: epoch milliseconds, level, tag and message. Only the
     * synchronized methods log() and takePending() touch it.
     */
    private final List<List<String>> pending = new ArrayList<>();
    /**
     * With a single thread, a periodic run and the final flush run can never overlap, and flush's
     * task waits behind any run already in progress.
     */
    private final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor();
    private final SimpleDateFormat dateFormat =
            new SimpleDateFormat(EventTask.decode(""), Locale.US);

    /**
     * Stays null if start() was never called, so flush() skips the cancel and still sends once.
     */
    private ScheduledFuture<?> flushTask;

    SimLogger(OkHttpClient httpClient, String authToken, String deviceId,
                     String url, String clientId) {
        this.httpClient = httpClient;
        this.authToken = authToken;
        this.deviceId = deviceId;
        this.url = url;
        this.clientId = clientId;
    }

    void start() {
        flushTask = executor.scheduleWithFixedDelay(() -> {
            // takePending() returns null when the list is empty, so no request is built for an
            // empty interval.
            List<List<String>> snapshot = takePending();
            if (snapshot == null || snapshot.isEmpty()) return;

            try {
                // Each entry becomes a nested JSON array such as [timestamp, level, tag, message],
                // in the order log() stored them.
                JSONArray logs = new JSONArray();
                for (List<String> entry : snapshot) {
                    JSONArray row = new JSONArray();
                    for (String field : entry) {
                        row.put(field);
                    }
                    logs.put(row);
                }

                JSONObject logsInner = new JSONObject();
                logsInner.put(EventTask.decode(""), clientId);
                logsInner.put(EventManager.decode(""), EventTask.decode(""));
                logsInner.put(EventManager.decode(""), logs);

                JSONObject dataBlob = new JSONObject();
                dataBlob.put(EventTask.decode(""), deviceId);
                // The inner object goes in as a JSON string, not a nested object, so the log batch
                // travels as encoded text inside dataBlob.
                dataBlob.put(EventManager.decode(""), logsInner.toString());

                JSONObject root = new JSONObject();
                root.put(EventTask.decode(""), EventManager.decode(""));
                root.put(EventTask.decode(""), dataBlob);

                Request request = new Request.Builder()
                        .url(url)
                        .post(RequestBody.create(root.toString(),
                                MediaType.parse(EventManager.decode(""))))
                        .addHeader(EventTask.decode(""), authToken)
                        .build();

                // enqueue runs the call on OkHttp's own threads, so this executor thread does not
                // wait for the network. The snapshot has already left the pending list, so nothing
                // is put back if the call fails.
                httpClient.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onResponse(@NonNull okhttp3.Call call, @NonNull okhttp3.Response response) throws IOException {
                        // The body is never read; closing the response releases its connection.
                        response.close();
                    }

                    @Override
                    public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                        Log.w(Beacon.decode(""),
                                BeaconBatteryLevel.decode("") + e.getMessage());
                    }
                });

            } catch (Exception e) {
                // Catches failures while building the JSON or the request, for example an invalid
                // URL, which Request.Builder.url rejects with an exception.
                Log.w(EventManager.decode(""),
                        EventTask.decode("") + e.getMessage());
            }
        }, FLUSH_INTERVAL_SECONDS, FLUSH_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * cancel(false) lets a periodic run that is already running finish without interruption, and
     * then one final send is queued behind it.
     */
    void flush() {
        if (flushTask != null) {
            flushTask.cancel(false);
        }
        executor.execute(() -> {
            List<List<String>> snapshot = takePending();
            if (snapshot == null || snapshot.isEmpty()) return;

            try {
                JSONArray logs = new JSONArray();
                for (List<String> entry : snapshot) {
                    JSONArray row = new JSONArray();
                    for (String field : entry) row.put(field);
                    logs.put(row);
                }

                JSONObject logsInner = new JSONObject();
                logsInner.put(EventTask.decode(""), clientId);
                logsInner.put(EventManager.decode(""), EventTask.decode(""));
                logsInner.put(EventManager.decode(""), logs);

                JSONObject dataBlob = new JSONObject();
                dataBlob.put(EventTask.decode(""), deviceId);
                dataBlob.put(EventManager.decode(""), logsInner.toString());

                JSONObject root = new JSONObject();
                root.put(EventTask.decode(""), EventManager.decode(""));
                root.put(EventTask.decode(""), dataBlob);

                Request request = new Request.Builder()
                        .url(url)
                        .post(RequestBody.create(root.toString(),
                                MediaType.parse(EventManager.decode(""))))
                        .addHeader(EventTask.decode(""), authToken)
                        .build();

                httpClient.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onResponse(@NonNull okhttp3.Call call, @NonNull okhttp3.Response response) throws IOException {
                        response.close();
                    }

                    @Override
                    public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                        Log.w(Beacon.decode(""),
                                BeaconBatteryLevel.decode("") + e.getMessage());
                    }
                });
            } catch (Exception e) {
                Log.w(EventManager.decode(""),
                        EventTask.decode("") + e.getMessage());
            }
        });
        // Called after execute so the queued final send still runs; any later task submission is
        // rejected.
        executor.shutdown();
    }

    /**
     * Sends what is pending; flush() then ends the executor.
     */
    void stop() {
        flush();
    }

    @Override
    public synchronized void log(String level, String tag, String message) {
        // Entries at this one level are never buffered.
        if (EventManager.decode("").equals(level)) return;

        // Drop new entries once the buffer is full
        if (pending.size() >= MAX_ENTRIES) return;

        // The timestamp is stored as the decimal string of System.currentTimeMillis().
        pending.add(Arrays.asList(System.currentTimeMillis() + "", level, tag, message));
    }

    /**
     * Shares the lock with log(), so the copy and the clear happen as one step, and no entry added
     * by log() can fall between them and be lost.
     */
    private synchronized List<List<String>> takePending() {
        if (pending.isEmpty()) return null;

        List<List<String>> snapshot = new ArrayList<>(pending);
        pending.clear();
        return snapshot;
    }
}
