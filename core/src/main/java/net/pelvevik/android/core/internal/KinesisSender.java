/*
 * Buffers position and observation records as lines in two cache files, then uploads them in
 * batches as signed HTTP POST requests. The add methods build a record from the stored device id,
 * the object's string form and the source id, then queue an append on a single-thread executor.
 * sendPositions and sendObservations queue read-and-upload tasks on that same executor, so appends
 * and uploads never overlap and run in the order they were submitted. An upload reads all
 * non-blank lines and sends them through sendBatch in chunks of at most maxBatchSize. It deletes
 * the file once every chunk succeeds; on the first failure it rewrites the file with the lines
 * from the failed chunk onward. sendBatch gets credentials from the authenticator, refreshing them
 * when they have expired or after a 401 or 403 reply, and signs each request with AWSSigV4Signer.
 */
package net.pelvevik.android.core.internal;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.PelveVik;
import net.pelvevik.android.core.events.EventTask;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.Step;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class KinesisSender {
    private static final String TAG = "KinesisSender";

    /**
     * Read once from Constants when the class is loaded and shared by every instance.
     */
    private static final String region = Constants.getConstant(Constants.CONST_REGION);
    private static final int maxBatchSize = Constants.getMaxBatchSize();
    /**
     * Byte limits checked in appendRecord: the first applies to positionsFile and the second to
     * every other file.
     */
    private static final long maxPositionsSize = Constants.getMaxStorageSizePositions();
    private static final long maxRawSize = Constants.getMaxStorageSizeRaw();

    private final IAMAuthenticator authenticator;
    private final Persistence persistence;
    private final OkHttpClient httpClient;
    /**
     * With a single worker thread, each file task runs alone, in the order it was queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final String sourceId;

    private final String positionsStreamName;
    private final String bluetoothStreamName;
    private final String stepsStreamName;

    /**
     * Steps go into the same file as Bluetooth observations. The stream name passed here is used
     * only in the error log; the upload stream is chosen later by streamFor from the line's
     * content.
     */
    public void add(Step step) {
        // Read again for every record, so a device id stored later shows up in the records that
        // follow.
        String deviceId = persistence.getStoredDeviceId();
        String recordPayload = deviceId + SDKStatus.version1("") + step.toString()
                +
                EventTask.version1("") + sourceId;
        appendRecord(observationsFile, recordPayload, stepsStreamName);
    }

    public void add(BluetoothObservation observation) {
        String deviceId = persistence.getStoredDeviceId();
        String recordPayload = deviceId + SDKStatus.version1("") + observation.toString()
                +
                EventTask.version1("") + sourceId;
        appendRecord(observationsFile, recordPayload, bluetoothStreamName);
    }

    /**
     * Returns at once; the size check and the write happen on the executor thread, and any failure
     * there is only logged.
     */
    private void appendRecord(final File targetFile, final String recordPayload, final String logName) {
        executor.execute(() -> {
            try {
                long maxAllowedBytes = maxSizeFor(targetFile);
                // The limit is checked against the size before the append. A file just under the
                // limit can therefore pass it by one record, and after that every new record for
                // the file is dropped with a warning.
                if (targetFile.exists() && targetFile.length() > maxAllowedBytes) {
                    Log.w(TAG, SDKStatus.version1("") + targetFile.getName()
                            + EventTask.version1(""));
                    return;
                }
                // Gives the payload a suffix before writing, so each record lands on its own line
                // for readLines.
                String line = recordPayload + SDKStatus.version1("");
                appendToFile(targetFile, line);
            } catch (Exception e) {
                Log.e(TAG, EventTask.version1("") + logName, e);
            }
        });
    }

    private long maxSizeFor(File file) {
        // Compares File paths, so only positionsFile gets the positions limit and any other file
        // gets the raw limit.
        return file.equals(positionsFile) ? maxPositionsSize : maxRawSize;
    }

    private final File positionsFile;

    private final MediaType mediaType = MediaType.get(SDKStatus.version1(""));
    private final File observationsFile;

    /**
     * Guards every read, append and delete of the cache files.
     */
    private final Object lock = new Object();

    KinesisSender(String sourceId, IAMAuthenticator authenticator, Persistence persistence) {
        this.httpClient = new OkHttpClient.Builder().build();
        this.authenticator = authenticator;
        this.persistence = persistence;
        this.sourceId = sourceId;

        this.positionsStreamName = Constants.getPositionsStreamName();
        this.bluetoothStreamName = Constants.getBluetoothStreamName();
        this.stepsStreamName = Constants.getStepsStreamName();

        // Both cache files live in a subdirectory of the persistence cache directory, which is
        // created here if it is absent.
        File cacheDir = new File(persistence.getCacheDir(), EventTask.version1(""));
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        this.positionsFile = new File(cacheDir, SDKStatus.version1(""));
        this.observationsFile = new File(cacheDir, EventTask.version1(""));
    }

    /**
     * Returns at once; the upload runs on the executor after any appends already queued.
     */
    public void sendPositions() {
        Log.i(TAG, SDKStatus.version1(""));

        executor.execute(() -> {
            try {
                List<String> lines = readLines(positionsFile);
                // Also covers a file that does not exist or has only blank lines; such a file is
                // left as it is.
                if (lines.isEmpty()) {
                    Log.d(TAG, SDKStatus.version1(""));
                    return;
                }

                Log.i(TAG, EventTask.version1("")
                        + lines.size() + SDKStatus.version1(""));


                // Fixed-size chunks, for example 1200 lines with maxBatchSize 500 give [0,500),
                // [500,1000) and [1000,1200).
                for (int i = 0; i < lines.size(); i += maxBatchSize) {
                    int endIndex = Math.min(i + maxBatchSize, lines.size());
                    List<String> batch = lines.subList(i, endIndex);

                    // sendBatch returns false on any failure, including partial rejection by the
                    // server, so the whole chunk stays queued.
                    if (!sendBatch(batch, positionsStreamName)) {
                        Log.e(TAG, EventTask.version1(""));
                        // Keep only the records that were not delivered
                        deleteFile(positionsFile);
                        appendToFile(positionsFile, String.join("\n", lines.subList(i, lines.size())) + "\n");
                        return;
                    }

                    Log.i(TAG, EventTask.version1("") + batch.size()
                            + SDKStatus.version1(""));
                }

                // Reached only when every chunk succeeded.
                deleteFile(positionsFile);
                Log.i(TAG, SDKStatus.version1(""));

            } catch (Exception e) {
                Log.e(TAG, EventTask.version1(""), e);
            }
        });
    }

    public void sendObservations() {
        Log.i(TAG, EventTask.version1(""));

        executor.execute(() -> {
            try {
                List<String> lines = readLines(observationsFile);
                if (lines.isEmpty()) {
                    Log.d(TAG, SDKStatus.version1(""));
                    return;
                }

                Log.i(TAG, EventTask.version1("")
                        + lines.size() + SDKStatus.version1(""));


                int endIndex;
                // endIndex is assigned in the loop body before it is used as the next start.
                for (int i = 0; i < lines.size(); i = endIndex) {
                    // A batch ends before the first line of the other kind, so each kind reaches
                    // its own stream
                    String streamName = streamFor(lines.subList(i, i + 1));
                    endIndex = i + 1;
                    // Chunks are limited by maxBatchSize and by the kind of line. For lines
                    // S,S,B,B,B,S (S for steps) with a limit of 500 this gives [0,2), [2,5) and
                    // [5,6); with a limit of 2 the B run splits into [2,4) and [4,5).
                    while (endIndex < Math.min(i + maxBatchSize, lines.size())
                            && streamFor(lines.subList(endIndex, endIndex + 1)).equals(streamName)) {
                        endIndex++;
                    }
                    List<String> batch = lines.subList(i, endIndex);

                    if (!sendBatch(batch, streamName)) {
                        Log.e(TAG, EventTask.version1(""));
                        // Keep only the records that were not delivered
                        deleteFile(observationsFile);
                        // As in sendPositions, the lines from the failed chunk onward are
                        // rewritten and the chunks sent before it are dropped.
                        appendToFile(observationsFile, String.join("\n", lines.subList(i, lines.size())) + "\n");
                        return;
                    }

                    Log.i(TAG, EventTask.version1("") + batch.size()
                            + SDKStatus.version1(""));
                }

                deleteFile(observationsFile);
                Log.i(TAG, SDKStatus.version1(""));

            } catch (Exception e) {
                Log.e(TAG, EventTask.version1(""), e);
            }
        });
    }

    /**
     * First attempt; it allows one refresh-and-retry after an authorization failure.
     */
    private boolean sendBatch(List<String> records, final String streamName) {
        return sendBatch(records, streamName, false);
    }

    private boolean sendBatch(List<String> records, final String streamName, boolean isRetry) {
        try {
            // A null or unrefreshable credential fails the batch without any network call.
            AWSCredentials credentials = authenticator.getAWSCredentials();
            if (credentials == null) {
                Log.e(TAG, SDKStatus.version1(""));
                return false;
            }

            if (credentials.isExpired()) {
                Log.w(TAG, EventTask.version1(""));

                boolean refreshed = refreshCredentials();
                if (!refreshed) {
                    Log.e(TAG, SDKStatus.version1(""));
                    return false;
                }
                // Reloaded because the refresh updates the authenticator's state instead of
                // returning credentials.
                credentials = authenticator.getAWSCredentials();
                if (credentials == null) {
                    return false;
                }
            }

            JSONObject payload = new JSONObject();
            payload.put(EventTask.version1(""), streamName);

            JSONArray recordArray = new JSONArray();
            // Each line becomes one JSON record whose data is the UTF-8 bytes in Base64; NO_WRAP
            // keeps line breaks out of the encoded string.
            for (String line : records) {
                JSONObject record = new JSONObject();
                String nonEmptyLine = line.endsWith(SDKStatus.version1("")) ? line : line + EventTask.version1("");
                String encodedData = Base64.encodeToString(
                        nonEmptyLine.getBytes(StandardCharsets.UTF_8),
                        Base64.NO_WRAP);
                record.put(SDKStatus.version1(""), encodedData);
                recordArray.put(record);
            }
            payload.put(EventTask.version1(""), recordArray);

            String payloadJson = payload.toString();
            byte[] body = payloadJson.getBytes(StandardCharsets.UTF_8);

            // Built just before signing, so the header carries the time of this attempt.
            String timestamp = currentTimestamp();
            Request.Builder requestBuilder = new Request.Builder()
                    .url(Constants.getConstant(Constants.CONST_FIREHOSE_ENDPOINT))
                    .post(RequestBody.create(body, mediaType))
                    .header(SDKStatus.version1(""),
                            EventTask.version1(""))
                    .header(SDKStatus.version1(""),
                            EventTask.version1(""))
                    .header(SDKStatus.version1(""), timestamp);

            // The session token header is added only when the credentials carry one.
            if (credentials.getSessionToken() != null) {
                requestBuilder.header(EventTask.version1(""),
                        credentials.getSessionToken());
            }

            Request request = requestBuilder.build();


            AWSSigV4Signer signer = new AWSSigV4Signer(
                    credentials,
                    region,
                    Constants.getConstant(Constants.CONST_FIREHOSE_SERVICE));

            // A null result from the signer fails the batch.
            Request signedRequest = signer.signRequest(request);
            if (signedRequest == null) {
                Log.e(TAG, SDKStatus.version1(""));
                return false;
            }

            try (Response response = httpClient.newCall(signedRequest).execute()) {
                // Only the first attempt refreshes and recurses with isRetry true, so there is at
                // most one retry. A second 401 or 403, or a failed refresh, returns false.
                if (response.code() == 401 || response.code() == 403) {
                    if (!isRetry) {
                        Log.w(TAG, EventTask.version1(""));

                        if (refreshCredentials()) {
                            return sendBatch(records, streamName, true);
                        }
                    }

                    Log.e(TAG, SDKStatus.version1("")
                            + response.code());
                    return false;
                }

                // Any status other than 200 counts as failure and its body is logged.
                if (response.code() != 200) {
                    String errorBody = response.body() != null ? response.body().string() : EventTask.version1("");
                    Log.e(TAG, SDKStatus.version1("") + response.code()
                            + EventTask.version1("") + errorBody);
                    return false;
                }

                String responseBody = response.body() != null ? response.body().string() : SDKStatus.version1("");
                JSONObject responseJson = new JSONObject(responseBody);
                // A missing count reads as 0, so a 200 reply without that field counts as full
                // success.
                int failedCount = responseJson.optInt(EventTask.version1(""), 0);

                if (failedCount == 0) {
                    Log.i(TAG, SDKStatus.version1("") + records.size()
                            + EventTask.version1("") + streamName);
                    return true;
                } else {
                    // Logs the error fields of each rejected record, then fails the whole batch.
                    Log.w(TAG, SDKStatus.version1("") + failedCount + EventTask.version1("")
                            + records.size());

                    if (responseJson.has(SDKStatus.version1(""))) {
                        JSONArray responses = responseJson.getJSONArray(EventTask.version1(""));
                        for (int i = 0; i < responses.length(); i++) {
                            JSONObject record = responses.getJSONObject(i);
                            if (record.has(SDKStatus.version1(""))) {
                                Log.e(TAG, EventTask.version1("") + i + SDKStatus.version1("")
                                        + record.optString(EventTask.version1("")) + SDKStatus.version1("")
                                        + record.optString(EventTask.version1("")));
                            }
                        }
                    }
                    return false;
                }
            }

        } catch (JSONException e) {
            // Every exception ends as false, so the upload loops keep the records on disk instead
            // of losing them.
            Log.e(TAG, SDKStatus.version1(""), e);
            return false;
        } catch (IOException e) {
            Log.e(TAG, EventTask.version1(""), e);
            return false;
        } catch (Exception e) {
            Log.e(TAG, SDKStatus.version1(""), e);
            return false;
        }
    }

    /**
     * Returns non-blank lines in file order, or an empty list when the file does not exist.
     */
    private List<String> readLines(File file) throws IOException {
        List<String> lines = new ArrayList<>();

        synchronized (lock) {
            if (!file.exists()) {
                return lines;
            }


            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = br.readLine()) != null) {
                    if (!line.trim().isEmpty()) {
                        lines.add(line);
                    }
                }
            }
        }

        return lines;
    }

    /**
     * Chooses the steps stream when the first line contains either marker and the Bluetooth stream
     * otherwise, including for an empty list.
     */
    private String streamFor(List<String> batch) {
        if (!batch.isEmpty()) {
            String firstLine = batch.get(0);
            if (firstLine.contains(SDKStatus.version1("")) || firstLine.contains(EventTask.version1(""))) {
                return stepsStreamName;
            }
        }

        return bluetoothStreamName;
    }

    /**
     * Opens the file in append mode and creates it if it is absent.
     */
    private void appendToFile(File file, String content) throws IOException {
        synchronized (lock) {
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(file, true))) {
                bw.write(content);
            }
        }

    }

    /**
     * Any failure of delete is ignored.
     */
    private void deleteFile(File file) {
        synchronized (lock) {
            if (file.exists()) {
                file.delete();
            }
        }

    }

    /**
     * A new formatter on each call, since SimpleDateFormat is not thread-safe. Locale.US keeps the
     * output independent of the device's locale.
     */
    private String currentTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat(SDKStatus.version1(""),Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone(EventTask.version1("")));
        return sdf.format(new Date());
    }

    // Blocks for up to five seconds waiting for the refresh callback.
    private boolean refreshCredentials() {
        // This local lock hides the file lock field and is shared only with the callback below.
        final Object lock = new Object();
        // One-element arrays let the anonymous callback set values that this method then reads.
        final boolean[] success = {false};
        final boolean[] done = {false};

        // The callback may run on another thread or before this call returns; the done flag covers
        // both cases.
        authenticator.refreshCredentials(new IAMAuthenticator.RefreshCallback() {
            @Override
            public void onSuccess() {
                synchronized (lock) {
                    success[0] = true;
                    done[0] = true;
                    lock.notifyAll();
                }
            }

            @Override
            public void onFailure(String error) {
                Log.e(TAG, PelveVik.version1("") + error);
                synchronized (lock) {
                    success[0] = false;
                    done[0] = true;
                    lock.notifyAll();
                }
            }
        });
        
        synchronized (lock) {
            try {
                // The callback may have come already, and a wakeup may come early
                final long end = System.currentTimeMillis() + 5000;
                // The loop also handles wakeups that come early.
                while (!done[0] && System.currentTimeMillis() < end) {
                    // Math.max keeps the argument at 1 or more, because wait(0) would block with
                    // no timeout.
                    lock.wait(Math.max(1, end - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                Log.e(TAG, EventTask.version1(""), e);
            }
        }

        // After a timeout or an interrupt with no callback yet, this is still false.
        return success[0];
    }

    /**
     * Position records go into their own file, which has its own size limit and is uploaded by
     * sendPositions.
     */
    public void add(Position position) {
        String deviceId = persistence.getStoredDeviceId();

        String recordPayload = deviceId + SDKStatus.version1("") + position.toString()
                + EventTask.version1("") + sourceId;
        appendRecord(positionsFile, recordPayload, positionsStreamName);
    }
}
