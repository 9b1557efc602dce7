package net.pelvevik.android.ips;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.pelvevik.android.core.internal.TimeHandler;
import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.Settings;

/**
 * Owns the BLE beacon scan lifecycle: builds scan filters from settings, starts and stops the
 * scan, and spaces restarts at least MIN_SCAN_RESTART_INTERVAL_MS apart, including across process
 * restarts through the persisted stop time. Each accepted observation is passed to BeaconMonitor
 * and GeneratedDataHandler.
 */
class BluetoothObserver {
    /**
     * 16-bit Eddystone service UUID 0xFEAA expanded onto the Bluetooth base UUID; used both to
     * build filters and to recognise Eddystone results.
     */
    private static final ParcelUuid EDDYSTONE_SERVICE = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb");

    // References to required classes
    private final Context applicationContext;
    private final TimeHandler timeHandler;
    private final BeaconMonitor beaconMonitor;
    private final GeneratedDataHandler generatedDataHandler;

    // For BT listening
    private BluetoothAdapter bluetoothAdapter;
    private ScanCallback scanCallback;
    // Track whether a scan is currently running
    private volatile boolean isScanning = false;

    // Minimum amount of time (in ms) that needs to pass before starting the scan after stopping
    private static final long MIN_SCAN_RESTART_INTERVAL_MS = 5000L;
    // Last time (ms since epoch) we stopped a scan
    private long lastStoppedMillis = 0;

    private static final String PREFS_NAME = "ips_bt_observer_prefs";

    /**
     * Persisted so the restart spacing still holds after the process is recreated, not only within
     * one instance.
     */
    private static final String KEY_LAST_STOPPED = "lastStoppedMillis";
    private final SharedPreferences prefs;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards against posting pendingStartRunnable more than once; true only between the post in
     * start() and the run or its cancellation in stop().
     */
    private final AtomicBoolean pendingStartScheduled = new AtomicBoolean(false);
    private final Runnable pendingStartRunnable = new Runnable() {
        @Override
        public void run() {
            // Actually perform the start now
            internalStart();
            // Cleared after internalStart so a start() racing with this run sees a pending start
            // and does not post a second one.
            pendingStartScheduled.set(false);
            Log.e("IPS_BT_OBSERVER", "Pending start scheduled: false");
        }
    };

    // Register the bluetooth broadcast receiver
    private final BroadcastReceiver bluetoothStateListener = getBroadcastReceiver();
    private boolean receiverRegistered = false;

    // Events for when a bluetooth observation has been received
    private final EventManager eventManager;

    // Filters for the Bluetooth scan
    private List<ScanFilter> scanFilters = new ArrayList<>();

    // Active flags
    private boolean active = false;
    /**
     * Set just before the adapter is disabled after a registration failure, so the STATE_OFF
     * broadcast knows to turn Bluetooth back on rather than leave it off.
     */
    private boolean inBTSwitch = false;
    /**
     * Volatile because it is written from scan callbacks and read in heartbeat().
     */
    private volatile long lastBtSeenMillis = 0L;


    // Bluetooth Observation Sequence Number
    private int sequenceNumber = 0;

    // Last time the scan was started
    private long lastStartedMillis = 0;

    public BluetoothObserver(Context applicationContext,
                             TimeHandler timeHandler,
                             BeaconMonitor beaconMonitor,
                             EventManager eventManager,
                             GeneratedDataHandler generatedDataHandler) {
        this.applicationContext = applicationContext;
        this.timeHandler = timeHandler;
        this.beaconMonitor = beaconMonitor;
        this.eventManager = eventManager;
        this.generatedDataHandler = generatedDataHandler;

        // Restore last stopped time
        prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 0 when nothing was stored, which makes the first start() run at once.
        lastStoppedMillis = prefs.getLong(KEY_LAST_STOPPED, 0L);
    }

    /**
     * Marks the observer active even when no scan can start, so a later STATE_ON broadcast still
     * triggers a restart. Does nothing beyond that while no filters are set.
     */
    public void start() {
        active = true;

        // Only start the scan if there are valid filters.
        if (hasBeaconFilter()) {
            long now = System.currentTimeMillis();
            // If we stopped recently (less than MIN_SCAN_RESTART_INTERVAL_MS ago), delay start
            if (now - lastStoppedMillis < MIN_SCAN_RESTART_INTERVAL_MS) {
                // Only the first caller within the spacing window posts the delayed start; later
                // calls are dropped rather than queued.
                if (pendingStartScheduled.compareAndSet(false, true)) {
                    // Remaining part of the window, e.g. stopped 1200 ms ago gives a 3800 ms
                    // delay.
                    long delay = MIN_SCAN_RESTART_INTERVAL_MS - (now - lastStoppedMillis);
                    mainHandler.postDelayed(pendingStartRunnable, delay);
                } else {
                    Log.i("IPS_BT_OBSERVER", "Start already pending, skipping schedule");
                }
            } else {
                // Safe to start immediately
                internalStart();
            }
        } else {
            Log.w("IPS_BT_OBSERVER", "Tried to start Bluetooth Observer without any beacon filters. Ignoring this start call");
        }
    }

    /**
     * Registers the on/off receiver and creates the scan callback once, then starts the scan. The
     * same callback instance must be reused because stopScan matches on it.
     */
    private void internalStart() {
        // Acquire the bluetooth adapter
        final BluetoothManager bluetoothManager = (BluetoothManager) applicationContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // startBluetoothScan relies on this being set, since it dereferences the adapter without a
        // null check.
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Setup the listener for Bluetooth on/off events
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            applicationContext.registerReceiver(bluetoothStateListener, filter);
            receiverRegistered = true;
        }

        // Setup the callback for receiving bluetooth connection events
        if (scanCallback == null) {
            scanCallback = getScanCallback();
        }

        // Start scanning for bluetooth beacons
        startBluetoothScan();
    }

    /**
     * Restarts the scan with stop() then start(), unless a result arrived within
     * MIN_SCAN_RESTART_INTERVAL_MS. Because stop() has just recorded a stop time, the start that
     * follows normally goes through the delayed path.
     */
    public void heartbeat() {
        // Restart the Bluetooth scan on heartbeat
        Log.i("IPS_BT_OBSERVER", "Heartbeat");
        // If we recently saw BT scans, skip heartbeat restart to avoid interrupting active scans
        long now = System.currentTimeMillis();
        if (now - lastBtSeenMillis < MIN_SCAN_RESTART_INTERVAL_MS) {
            Log.i("IPS_BT_OBSERVER", "Skipping heartbeat restart because recent scan received " + (now - lastBtSeenMillis) + "ms ago");
            return;
        }
        stop();
        start();
    }

    /**
     * @return a boolean, true if there is a properly configured scan filter otherwise false.
     */
    private boolean hasBeaconFilter() {
        return scanFilters != null && !scanFilters.isEmpty();
    }

    /**
     * Clears active, unregisters the receiver, cancels any delayed start and stops the scan. The
     * delayed start must be cancelled here or it could start a scan after stop().
     */
    public void stop() {
        active = false;

        // Unregister the Bluetooth on/off broadcast receiver if was previously registered.
        try {
            if (receiverRegistered) {
                applicationContext.unregisterReceiver(bluetoothStateListener);
                receiverRegistered = false;
            }
        } catch (IllegalArgumentException e) {
            // Handle the case when the receiver was never registered
            Log.w("IPS_BT_OBSERVER", "Tried to unregister a receiver that was not registered");
        }

        // Cancel any pending start posted to the main handler to avoid scheduled starts after stop
        try {
            // getAndSet clears the flag and reports whether a post was outstanding, so
            // removeCallbacks runs only when needed.
            if (pendingStartScheduled.getAndSet(false)) {
                mainHandler.removeCallbacks(pendingStartRunnable);
                Log.i("IPS_BT_OBSERVER", "Cancelled pending start due to stop()");
            }
        } catch (Exception e) {
            Log.w("IPS_BT_OBSERVER", "Failed to cancel pending start", e);
        }

        // Stop listening to BLE advertisements
        stopBluetoothScan();
    }

    /**
     * Internal function to start the Bluetooth beacon scan.
     * Permission checks are done in this function.
     * Requires that bluetoothAdapter has been set properly otherwise this will throw a null pointer exception.
     * @return a boolean, true if there was an issue with starting the scan otherwise false
     */
    private boolean startBluetoothScan() {
        // Returns true on failure and false on success or when a scan is already running. No
        // caller reads the result.
        if (bluetoothAdapter.isEnabled()) {
            Log.i("IPS_BT_OBSERVER", "Starting Bluetooth scan");

            // Prevent starting multiple scans concurrently
            if (isScanning) {
                Log.i("IPS_BT_OBSERVER", "Already scanning - skip start");
                return false;
            }

            try {
                // Check for Android 12+ permissions or older versions
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) ||
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)) {
                    Log.i("IPS_BT_OBSERVER", "No Bluetooth Scan Permission, can't start Bluetooth scan");
                    return true;
                }

                // Throws NullPointerException through getBluetoothLeScanner() if the adapter is
                // off; that case and SecurityException are both handled by the catch below.
                bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, getScanSettings(), scanCallback);

                // Update the last started millis
                lastStartedMillis = System.currentTimeMillis();
                // Mark as scanning
                isScanning = true;
                return false;
            } catch (Exception e) {
                Log.i("IPS_BT_OBSERVER", "No BLUETOOTH_SCAN permission or other exception, can't start Bluetooth scan", e);
                return true;
            }
        } else {
            Log.i("IPS_BT_OBSERVER", "Bluetooth off, can't start Bluetooth scan");
            return true;
        }
    }

    /**
     * Records and persists the stop time only when a scan was believed to be running, so a
     * redundant stop does not push the next start back.
     */
    private void stopBluetoothScan() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            Log.i("IPS_BT_OBSERVER", "Stopping Bluetooth scan");

            String permissionNeeded = Manifest.permission.BLUETOOTH;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // If this is A12 or greater, set the permission required to BLUETOOTH_SCAN
                permissionNeeded = Manifest.permission.BLUETOOTH_SCAN;
            }
            if (ActivityCompat.checkSelfPermission(applicationContext, permissionNeeded) != PackageManager.PERMISSION_GRANTED) {
                Log.i("IPS_BT_OBSERVER", "No Bluetooth Permission, can't stop Bluetooth scan");
            } else {
                try {
                    // Only stop scanning if we believe we're scanning
                    if (isScanning) {
                        bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                    }
                } catch (Exception e) {
                    Log.w("IPS_BT_OBSERVER", "Exception while stopping Bluetooth scan", e);
                } finally {
                    // Mark last stopped time so we can delay a subsequent start if needed
                    if (isScanning) {
                        lastStoppedMillis = System.currentTimeMillis();
                        try {
                            prefs.edit().putLong(KEY_LAST_STOPPED, lastStoppedMillis).apply();
                        } catch (Exception e) {
                            Log.w("IPS_BT_OBSERVER", "Failed to persist lastStoppedMillis", e);
                        }
                    }
                }
            }

        } else {
            Log.i("IPS_BT_OBSERVER", "Bluetooth off, can't stop Bluetooth scan");
        }
        // Reset whichever branch ran, so the next start is not refused as a duplicate.
        isScanning = false;
    }

    /**
     * @return the callback that processes scan results
     */
    private ScanCallback getScanCallback() {
        // On first run, create a new callback, if we have one then just return this
        if (scanCallback != null) {
            return scanCallback;
        }
        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (result != null && result.getScanRecord() != null) {
                    processScanResult(result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.e("IPS_BT_OBSERVER", "Bluetooth scan callback failed. Error Code: " + errorCode);
                /* Bluetooth scan failed.  Typically only due to internal bluetooth stack problems.
                 * Restart Bluetooth and try again permissions allowing.
                 */
                // For unknown reason Bluetooth is unable to initialise, try to restart Android Bluetooth stack
                // leaving the app to restart scanning when BT comes back online
                if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                    try {
                        // Need to set out intention to restart BT before we disable it otherwise when the receiver gets the message
                        // the inBTSwitch flag will not have been activated
                        inBTSwitch = true;
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) ||
                                (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED)) {
                            try {
                                bluetoothAdapter.disable();
                            } catch (Exception e) {
                                Log.e("IPS_BT_OBSERVER", "Failed to disable adapter after scan fail", e);
                            }
                        }
                    } catch (Exception e) {
                        inBTSwitch = false;
                        Log.e("IPS_BT_OBSERVER", "No BLUETOOTH_CONNECT permission or other exception. Couldn't handle scan failure", e);
                    }
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Process a batch of scan results
                for (ScanResult r : results) {
                    // Batch results skip the null checks in onScanResult; processScanResult
                    // repeats them.
                    processScanResult(r);
                }
            }
        };
    }

    /**
     * Every call fires BT_OBS, including for null results and iBeacon records that yield no ID.
     * The sequence number advances only when an observation is actually forwarded.
     */
    private void processScanResult(ScanResult result) {
        if (result != null && result.getScanRecord() != null) {
            // Mark that we've seen a BT scan result recently
            lastBtSeenMillis = System.currentTimeMillis();
            beaconMonitor.setLatestBt(System.currentTimeMillis());
            // Converts the result's elapsed-realtime nanosecond stamp into the time base that
            // TimeHandler uses for observations.
            long scanTime = timeHandler.getObservationTime(result.getTimestampNanos());
            long currentTime = timeHandler.getCurrentTime();

            // An Eddystone beacon
            if (result.getScanRecord().getServiceData(EDDYSTONE_SERVICE) != null) {
                String eddystoneId = BeaconHelper
                        .getEddystoneIdFromScanData(result.getScanRecord().getServiceData(EDDYSTONE_SERVICE));

                beaconMonitor.eddystoneObservation(eddystoneId, scanTime);

                BluetoothObservation bluetoothObservation = new BluetoothObservation(eddystoneId,
                        scanTime, currentTime, result.getRssi(), sequenceNumber);
                incrementSequenceNumber();

                generatedDataHandler.processBluetooth(bluetoothObservation);
            } else {
                // Likely to be an iBeacon
                String iBeaconId = BeaconHelper.getIBeaconIdFromScanData(result.getScanRecord().getBytes());

                // Receives the raw record even when no iBeacon ID can be parsed from it.
                beaconMonitor.iBeaconObservation(result.getScanRecord().getBytes(), scanTime);

                if (iBeaconId != null) {
                    BluetoothObservation bluetoothObservation = new BluetoothObservation(iBeaconId,
                            scanTime, currentTime, result.getRssi(), sequenceNumber);
                    incrementSequenceNumber();

                    generatedDataHandler.processBluetooth(bluetoothObservation);
                }
            }
        }
        eventManager.eventTrigger(EventType.BT_OBS);
    }

    private void incrementSequenceNumber() {
        // Wraps around from Integer.MAX_VALUE to 0 rather than overflowing to a negative value.
        if (sequenceNumber == Integer.MAX_VALUE) {
            // We reached the max int of numbers, we should roll over to zero
            sequenceNumber = 0;
        } else {
            sequenceNumber++;
        }
    }

    /**
     * @return ScanSettings for the Bluetooth Beacon scan, using the low latency scan mode
     */
    private ScanSettings getScanSettings() {
        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();

        scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        // Callback type and match settings only exist from API 23 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Report every matching advertisement, matching aggressively
            scanSettingsBuilder
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
        }

        return scanSettingsBuilder.build();
    }

    public void applySettings(Settings settings) {
        Log.i("IPS_BT_OBSERVER", "Applying settings");
        updateScanFilters(settings);
    }

    /**
     * Generates new Bluetooth Beacon ScanFilters based on the given Settings object
     * @param settings received from the cloud containing information about the beacons to scan for
     */
    private void updateScanFilters(Settings settings) {
        // On arrival of new settings, we need to update the scan filter.

        List<ScanFilter> newScanFilters = new ArrayList<>();

        if (settings.getBeaconUUIDs() != null) {
            for (String beaconToScanFor : settings.getBeaconUUIDs()) {
                if (!Objects.equals(beaconToScanFor, "")) {
                    try {
                        newScanFilters.add(getIBeaconScanFilter(beaconToScanFor));
                    } catch (Exception e) {
                        Log.e("IPS_BT_OBSERVER", "Failed to add iBeacon scan filter", e);
                    }
                }
            }
        }

        if (settings.getBeaconNIDs() != null) {
            for (String beaconToScanFor : settings.getBeaconNIDs()) {
                if (!Objects.equals(beaconToScanFor, "")) {
                    try {
                        newScanFilters.add(getEddystoneScanFilter(beaconToScanFor));
                    } catch (Exception e) {
                        Log.e("IPS_BT_OBSERVER", "Failed to add eddystone scan filter", e);
                    }
                }
            }
        }

        scanFilters = newScanFilters;
    }

    /**
     * @param beaconNID of the Eddystone beacon to setup the ScanFilter for
     * @return ScanFilter for the corresponding Eddystone NID given
     */
    private ScanFilter getEddystoneScanFilter(String beaconNID) {
        ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
        ByteBuffer serviceData = ByteBuffer.allocate(12);
        // Expects at least 10 bytes (20 hex characters); a shorter namespace throws in the loop
        // below and is caught by the caller.
        byte[] nid = BeaconHelper.hexStringToByteArray(beaconNID);

        // Eddystone filter needs to filter on the service data for the eddystone service UUID. Byte 0 is the
        // frame type (0x00), byte 1 is left unmatched, and the next 10 bytes are our namespace id.
        serviceData.put(0, (byte) 0x00);
        // Indices 2 to 11 take the 10 namespace bytes; index 1 stays 0 in both the data and the
        // mask.
        for (int i = 2; i <= 11; i++) {
            serviceData.put(i, nid[i - 2]);
        }

        ByteBuffer serviceDataMask = ByteBuffer.allocate(12);

        // Create a mask so we take the data as we want to
        serviceDataMask.put(0, (byte) 0xFF);
        for (int i = 2; i <= 11; i++) {
            serviceDataMask.put(i, (byte) 0xFF);
        }

        scanFilterBuilder.setServiceData(EDDYSTONE_SERVICE, serviceData.array(), serviceDataMask.array());
        return scanFilterBuilder.build();
    }

    /**
     * @param beaconUUID of the iBeacon to setup the ScanFilter for
     * @return ScanFilter for the corresponding iBeacon UUID given
     */
    private ScanFilter getIBeaconScanFilter(String beaconUUID) {
        ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
        // 23 bytes: type 0x02, length 0x15, 16-byte UUID, then 5 bytes of major, minor and power
        // that the mask leaves unmatched.
        ByteBuffer manufacturerData = ByteBuffer.allocate(23);
        ByteBuffer manufacturerDataMask = ByteBuffer.allocate(23);

        byte[] uuid = BeaconHelper.getBytesFromUUID(UUID.fromString(beaconUUID));

        // Set the first byte of service data to the iBeacon prefix 0x02
        manufacturerData.put(0, (byte) 0x02);
        // Set the second byte of service data to the iBeacon UUID Length 0x15
        manufacturerData.put(1, (byte) 0x15);

        for (int i = 2; i <= 17; i++) {
            manufacturerData.put(i, uuid[i - 2]);
        }

        // Allow any data from bytes 18 to 22
        for (int i = 0; i <= 17; i++) {
            // Relative put fills mask indices 0 to 17 in order, covering the prefix, the length
            // byte and the UUID.
            manufacturerDataMask.put((byte) 0xFF);
        }

        // 76 (0x004C) is the Apple company identifier used by iBeacons
        scanFilterBuilder.setManufacturerData(76, manufacturerData.array(), manufacturerDataMask.array());
        return scanFilterBuilder.build();
    }

    /**
     * @return BroadcastReceiver that listens for the Bluetooth of events and stops or starts Bluetooth beacon scanning depending on the state
     */
    private BroadcastReceiver getBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // getAction() can return null, in which case this line throws
                // NullPointerException.
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            Log.i("IPS_BT_OBSERVER", "Bluetooth off");
                            if (inBTSwitch) {
                                Log.i("IPS_BT_OBSERVER", "In BT switch, enabling BT");
                                // Reset the BT switch flag regardless
                                inBTSwitch = false;
                                try {
                                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) ||
                                            (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED)) {
                                        bluetoothAdapter.enable();
                                    }
                                } catch (Exception e) {
                                    Log.e("IPS_BT_OBSERVER",
                                            "No BLUETOOTH_CONNECT permission or other exception, couldn't restart adaptor", e);
                                }
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.i("IPS_BT_OBSERVER", "Turning Bluetooth off...");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Log.i("IPS_BT_OBSERVER", "Bluetooth on");
                            // Restarts only if start() was called and no stop() has happened
                            // since; that is also how scanning resumes after the
                            // registration-failure power cycle.
                            if (active) {
                                //Restart Bluetooth Scan
                                stop();
                                start();
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.i("IPS_BT_OBSERVER", "Turning Bluetooth on...");
                            break;
                        default:
                            break;
                    }
                }
            }
        };
    }
}
