/*
 * Buffers CSV rows on disk in Kinesis Firehose recorders and uploads them in batches, using
 * Cognito identity pool credentials obtained from the Authenticator's ID token. Each add call
 * builds a row and queues a saveRecord. sendPositions and sendObservations refresh credentials on
 * the caller's thread when the ID token has changed, then queue submitAllRecords. Every save and
 * submit runs on one single-thread executor, so they execute in the order they were queued. token
 * and hasAttemptedReLogin are touched both by callers and by the executor thread through login.
 */
package net.pelvevik.android.core;

import android.content.Context;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisFirehoseRecorder;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorderConfig;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.model.NotAuthorizedException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.Step;

public class KinesisSender {
    private final Context applicationContext;
    private final Authenticator authenticator;
    private final String appKey;
    private final String positionsStreamName;
    private final String bluetoothStreamName;
    private final String stepsStreamName;
    private final KinesisFirehoseRecorder positionsFirehoseRecorder;
    /**
     * Holds both Bluetooth observation rows and step rows; the stream name passed to saveRecord
     * keeps them apart.
     */
    private final KinesisFirehoseRecorder rawFirehoseRecorder;
    private final CognitoCredentialsProvider provider;
    private final ExecutorService executorService;
    private final Persistence persistence;
    /**
     * Last ID token handed to the credentials provider; checkAuth compares against it to skip
     * needless refreshes.
     */
    private String token;
    /**
     * Permits one forced re-login inside login; only checkAuth resets it.
     */
    private boolean hasAttemptedReLogin = false;

    public KinesisSender(Context context, String appKey, Authenticator authenticator, Persistence persistence) {
        // One thread keeps saves and submits in submission order and off the caller's thread.
        executorService = Executors.newSingleThreadExecutor();

        applicationContext = context;
        this.authenticator = authenticator;
        this.persistence = persistence;

        provider = new CognitoCredentialsProvider(
                BuildConfig.IDENTITY_POOL_ID,
                Regions.fromName(BuildConfig.REGION));

        this.appKey = appKey;

        positionsStreamName = "colocator-v3-positions-firehose";
        bluetoothStreamName = "colocator-v3-bluetooth-observations-firehose";
        stepsStreamName = "colocator-v3-steps";

        // Disk caps: 400 * 1024 * 1024 = 419,430,400 bytes for observations, 100 MiB = 104,857,600
        // bytes for positions, 10 MiB for steps.
        KinesisRecorderConfig obsConfig = new KinesisRecorderConfig().withMaxStorageSize(400 * 1024 * 1024);

        KinesisRecorderConfig positionsConfig = new KinesisRecorderConfig().withMaxStorageSize(100 * 1024 * 1024);

        KinesisRecorderConfig stepsConfig = new KinesisRecorderConfig().withMaxStorageSize(10 * 1024 * 1024);

        // Each recorder gets its own folder under the cache directory, so the two buffers do not
        // share files.
        positionsFirehoseRecorder = new KinesisFirehoseRecorder(
                new File(applicationContext.getCacheDir().getPath() + "/PelveVik/firehose/positions"),
                Regions.US_EAST_1,
                provider,
                positionsConfig);

        rawFirehoseRecorder = new KinesisFirehoseRecorder(
                new File(applicationContext.getCacheDir().getPath() + "/PelveVik/firehose/observations"),
                Regions.US_EAST_1,
                provider,
                obsConfig);
    }

    public void sendPositions() {
        Log.i("KINESIS", "Sending batch of positions via kinesis");
        Log.i("KINESIS", String.valueOf(positionsFirehoseRecorder.getDiskBytesUsed() + " Bytes stored on disk"));

        // Only logs when space is low; the send goes ahead either way.
        checkRemainingBytes(positionsFirehoseRecorder, "positions");

        // Runs before the submit is queued and may block while Authenticator logs in, so the
        // provider is updated before the upload starts.
        checkAuth();
        sendRecords(positionsFirehoseRecorder, "positions");
    }

    public void sendObservations() {
        Log.i("KINESIS", "Sending batch of raw via kinesis");
        Log.i("KINESIS", String.valueOf(rawFirehoseRecorder.getDiskBytesUsed() + " Bytes stored on disk"));

        checkRemainingBytes(rawFirehoseRecorder, "raw");

        checkAuth();
        sendRecords(rawFirehoseRecorder, "observations");
    }

    private void sendRecords(final KinesisFirehoseRecorder recorder, final String name) {
        executorService.execute(() -> {
            try {
                recorder.submitAllRecords();
            } catch (AmazonClientException e) {
                Log.e("KINESIS", "Failed to send " + name, e);

                // Check to see if it was failing due to an auth error we can fix now
                if (e instanceof NotAuthorizedException) {
                    login();
                    Log.i("KINESIS", "Completed forced login after Kineses send failed due to auth");
                }
            } catch (Exception e) {
                Log.e("KINESIS", "Failed to send " + name, e);
            }
        });
    }

    private void checkRemainingBytes(final KinesisFirehoseRecorder recorder, final String name) {
        // Example: a limit of 104,857,600 with 104,857,000 used leaves 600 bytes, under 1024, so
        // the warning is logged.
        long bytesRemaining = recorder.getDiskByteLimit() - recorder.getDiskBytesUsed();
        if (bytesRemaining < 1024) {
            Log.e("KINESIS", "Low disk space for " + name);
        }
    }

    public void add (BluetoothObservation bluetoothObservation) {
        String deviceId = persistence.getStoredDeviceId(applicationContext);
        // Row layout is deviceId,payload,appKey; e.g. device "d1", payload "x" and key "k" give
        // "d1,x,k".
        String row = deviceId + "," + bluetoothObservation.toString() + "," + appKey;
        addRecord(rawFirehoseRecorder, row, bluetoothStreamName);
    }

    public void add(Step step) {
        String deviceId = persistence.getStoredDeviceId(applicationContext);
        String row = deviceId + "," + step.toString() + "," + appKey;
        addRecord(rawFirehoseRecorder, row, stepsStreamName);
    }

    public void add(Position position) {
        String deviceId = persistence.getStoredDeviceId(applicationContext);
        String row = deviceId + "," + position.toString() + "," + appKey;
        addRecord(positionsFirehoseRecorder, row, positionsStreamName);
    }

    private void addRecord(final KinesisFirehoseRecorder firehoseRecorder, final String row, final String streamName) {
        // add returns at once; if saveRecord throws, the failure is logged and the row is not
        // saved.
        executorService.execute(() -> {
            try {
                // Important - always add new line
                firehoseRecorder.saveRecord(row + "\n", streamName);
            } catch (Exception e) {
                Log.e("KINESIS", "Failed to add record to  " + streamName, e);
            }
        });
    }

    private void checkAuth() {
        // Cleared on every send, so each send may force one re-login if the refresh is refused.
        hasAttemptedReLogin = false;

        String freshAuthToken = authenticator.getAuthToken();
        // A null token keeps the current credentials and an unchanged token skips the refresh, so
        // login runs only when Authenticator returns a new value.
        if (freshAuthToken != null && !freshAuthToken.equals(token)) {
            Log.i("KINESIS", "Refreshing Auth");
            token = freshAuthToken;
            login();
        }
    }

    private void login() {
        Log.i("KINESIS", "Refreshing Kinesis Auth");

        // The logins map key is the user pool provider name, cognito-idp.us-east-1.amazonaws.com/
        // followed by the pool ID.
        String idProvider = String.format("cognito-idp.%s.amazonaws.com/%s", "us-east-1", BuildConfig.USER_POOL_ID);
        Map<String, String> providerHashMap = new HashMap<>();
        providerHashMap.put(idProvider, this.token);
        this.provider.setLogins(providerHashMap);

        try {
            provider.refresh();
        } catch (NotAuthorizedException f) {
            // The flag is set before the recursive call, so a second refusal ends in the else
            // branch and recursion goes at most one level deep.
            if (!hasAttemptedReLogin) {
                // Low probability, but check for authentication problems
                Log.e("KINESIS", "Attempting re-logging", f);
                // forcedLogin may block for up to about ten seconds while another login finishes.
                token = authenticator.forcedLogin();
                hasAttemptedReLogin = true;

                login();
            } else {
                Log.e("KINESIS", "Kinesis Auth Failure", f);
            }
        } catch (Exception e) {
            Log.e("KINESIS", "Kinesis Auth Failure", e);
        }
    }
}
