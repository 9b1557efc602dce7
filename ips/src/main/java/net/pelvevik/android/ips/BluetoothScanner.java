/*
 * Runs a duty-cycled Bluetooth LE scan for beacons whose UUIDs come from Settings. Each matching
 * advertisement becomes a sequenced observation pushed to DataDispatcher, and it also feeds the
 * last-seen tracker. applySettings rebuilds the cycle times and manufacturer-data filters, and
 * restarts a running scanner when either has changed. startScanning needs at least one filter; it
 * then registers the adapter-state receiver, builds the callback and schedules two repeating timer
 * tasks, one at the start of each cycle and one after the on period. BluetoothStateReceiver reads
 * and writes the running, adapter and waitingForBluetooth fields directly.
 */
package net.pelvevik.android.ips;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.LogLine;
import net.pelvevik.android.core.modules.Settings;

final class BluetoothScanner {
    private static final long DEFAULT_CYCLE_ON_MS = 30 * 1000;
    private static final long DEFAULT_CYCLE_OFF_MS = 30 * 1000;
    private static final long MAX_CYCLE_OFF_MS = 120 * 1000;

    private static final long SCAN_RETRY_DELAY_MS = 100;

    private final Context context;
    private final BroadcastReceiver stateReceiver = createStateReceiver();

    private final TimeHandler timeHandler;
    private final EventManager eventManager;

    private final BeaconLastSeenTracker beaconLastSeen;
    boolean running = false;
    private Timer cycleTimer;
    private ScanCallback scanCallback;
    private List<ScanFilter> scanFilters = new ArrayList<>();

    /**
     * In debug builds the on period starts at Long.MAX_VALUE, until updateCycleTimes replaces it
     * with a settings or default value.
     */
    private long cycleOnTime = Constants.DEBUG ? Long.MAX_VALUE : DEFAULT_CYCLE_ON_MS;
    private long cycleOffTime = DEFAULT_CYCLE_OFF_MS;

    BluetoothAdapter adapter;
    boolean waitingForBluetooth = false;
    private boolean enabledByUser = false;

    private boolean scanning = false;

    /**
     * Wall-clock time of the last startBluetoothScan, read by restartIfStalled; it is 0 until the
     * first scan.
     */
    private long lastScanStartTime;
    private int observationSequence = 0;

    private BroadcastReceiver createStateReceiver() {
        return new BluetoothStateReceiver(this);
    }

    public BluetoothScanner(Context context, TimeHandler timeHandler, BeaconLastSeenTracker beaconLastSeen,
                     EventManager eventManager) {
        this.context = context;
        this.timeHandler = timeHandler;
        this.beaconLastSeen = beaconLastSeen;
        this.eventManager = eventManager;
    }

    private boolean hasScanFilters() {
        return scanFilters != null && !scanFilters.isEmpty();
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Missing settings values fall back to 30 s on and 30 s off. The Long values unbox for the
     * comparison, so equal durations count as unchanged. Returns true only when at least one of
     * the two differs from the current value.
     */
    private boolean updateCycleTimes(Settings settings) {
        boolean bluetoothCyclesChanged = false;

        Long currentBluetoothCycleOn = settings.getBluetoothCycleOnTime();
        if (currentBluetoothCycleOn == null) {
            currentBluetoothCycleOn = DEFAULT_CYCLE_ON_MS;
        }

        Long currentBluetoothCycleOff = settings.getBluetoothCycleOffTime();
        if (currentBluetoothCycleOff == null) {
            currentBluetoothCycleOff = DEFAULT_CYCLE_OFF_MS;
        }

        if (currentBluetoothCycleOn != cycleOnTime || currentBluetoothCycleOff != cycleOffTime) {
            cycleOnTime = currentBluetoothCycleOn;
            cycleOffTime = currentBluetoothCycleOff;
            bluetoothCyclesChanged = true;
        }
        return bluetoothCyclesChanged;
    }

    /**
     * Writes the UUID as 16 big-endian bytes, most significant half first, which is the byte order
     * matched in the advertisement.
     */
    private static byte[] uuidToBytes(UUID uuid) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[16]);
        byteBuffer.putLong(uuid.getMostSignificantBits());
        byteBuffer.putLong(uuid.getLeastSignificantBits());
        return byteBuffer.array();
    }

    /**
     * The 23-byte data holds a two-byte header (2, 21) followed by the 16 UUID bytes at indexes 2
     * to 17. The mask is 0xFF over those 18 bytes and 0 over the last 5, so only the header and
     * UUID must match. UUID.fromString throws IllegalArgumentException for a malformed string,
     * which then escapes applySettings.
     */
    private ScanFilter createScanFilter(String uuid) {
        ScanFilter.Builder builder = new ScanFilter.Builder();

        // Beacon scanning must contain manufacturer data, as well as contain the correct UUID
        // in the beacon advertisement
        ByteBuffer beaconData = ByteBuffer.allocate(23);
        ByteBuffer beaconMask = ByteBuffer.allocate(23);

        // Build UUID bytes array
        UUID beaconUuid = UUID.fromString(uuid);
        byte[] beaconUuidbytes = uuidToBytes(beaconUuid);

        // Beacon header
        beaconData.put(0, (byte) 2);
        beaconData.put(1, (byte) 21);

        // Add UUID to the filter
        for (int i = 2; i <= 17; i++) {
            beaconData.put(i, beaconUuidbytes[i - 2]);
        }

        // Relative puts from position 0 fill mask bytes 0 through 17.
        for (int i = 0; i <= 17; i++) {
            beaconMask.put((byte) 0xFF);
        }

        builder.setManufacturerData(0x4c, beaconData.array(), beaconMask.array());
        return builder.build();
    }

    /**
     * Low-latency mode applies on every API level. On API 23 and up, every match is reported,
     * matching is aggressive and the match count is set to 3.
     */
    private ScanSettings createScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        // Only set these if running on Marshmallow or above
        if (Build.VERSION.SDK_INT >= 23) {
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .setNumOfMatches(3);
        }
        return builder.build();
    }

    /**
     * Builds filters from the configured UUIDs, with a null list giving none. The filters count as
     * changed when the sizes differ or a new filter is not found among the old ones by
     * ScanFilter.equals, so the same set in another order counts as unchanged. The old list is
     * kept when nothing changed.
     */
    private boolean updateScanFilters(Settings settings) {
        List<ScanFilter> newScanFilters = new ArrayList<>();
        boolean scanFiltersChanged = false;

        // Create scan filters if beacons are available
        if (settings.getBeaconUUIDs() != null) {
            for (String uuid : settings.getBeaconUUIDs()) {
                newScanFilters.add(createScanFilter(uuid));
            }
        }

        // Check if the scan filters have changed
        if (newScanFilters.size() != scanFilters.size()) {
            scanFiltersChanged = true;
        } else {
            for (ScanFilter scanFilter : newScanFilters) {
                if (!scanFilters.contains(scanFilter)) {
                    scanFiltersChanged = true;
                    break;
                }
            }
        }

        // Store new filters if they've changed
        if (scanFiltersChanged) {
            scanFilters = newScanFilters;
        }

        return scanFiltersChanged;
    }

    /**
     * The id is parsed here and again inside the tracker. Records without an id still reach the
     * tracker, which ignores them, but produce no observation. Each observation carries the
     * sequence value from before the increment, so the first one gets 0. BT_OBS fires for every
     * callback, even a null result.
     */
    private void handleScanResult(ScanResult result) {
        if (result != null && result.getScanRecord() != null) {
            String id = BeaconParser.parseId(result.getScanRecord().getBytes());

            long observationTimestamp = timeHandler.getObservationTime(result.getTimestampNanos());

            beaconLastSeen.onObservation(result.getScanRecord().getBytes(), observationTimestamp);

            if (id != null) {
                BluetoothObservation dataModel =
                        new BluetoothObservation(id,
                                observationTimestamp,
                                result.getRssi(),
                                observationSequence);
                incrementObservationSequence();
                DataDispatcher.push(dataModel);
            }
        }

        eventManager.eventTrigger(EventType.BT_OBS);
    }

    private ScanCallback createScanCallback() {
        return new BleScanCallback(this);
    }

    /**
     * Marks scanning and stamps the start time before the enabled check, so a disabled adapter
     * still counts as a started cycle for restartIfStalled. BT_CYCLE fires either way.
     */
    @SuppressWarnings("MissingPermission")
    void startBluetoothScan() {
        scanning = true;
        lastScanStartTime = System.currentTimeMillis();
        if (adapter.isEnabled()) {
            adapter.getBluetoothLeScanner().startScan(scanFilters, createScanSettings(), scanCallback);
        }

        eventManager.eventTrigger(EventType.BT_CYCLE);
    }

    /**
     * The adapter is null-checked here because stopScanning can run before startScanning has
     * fetched it.
     */
    @SuppressWarnings("MissingPermission")
    void stopBluetoothScan() {
        scanning = false;
        if (adapter != null && adapter.isEnabled()) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }

        eventManager.eventTrigger(EventType.BT_CYCLE);
    }

    /**
     * running is set even without filters, so a later applySettings that adds filters goes through
     * restartIfNeeded and starts scanning then. A new Timer is made on each start, because
     * stopScanning cancels the old one and a cancelled Timer accepts no new tasks.
     */
    public void startScanning() {
        running = true;

        if (hasScanFilters()) {
            cycleTimer = new Timer();

            BluetoothManager bluetoothManager = (BluetoothManager) context.getApplicationContext()
                    .getSystemService(Constants.decode(""));
            adapter = bluetoothManager.getAdapter();

            // Register to receive broadcast events for the Bluetooth adapter state changing
            IntentFilter filter = new IntentFilter(Constants.decode(""));
            context.registerReceiver(stateReceiver, filter);

            scanCallback = createScanCallback();

            // With the defaults of 30 000 on and 30 000 off, the period is 60 000 ms: the first
            // task runs at 0, 60 000, … and the second at 30 000, 90 000, …. When enabled by the
            // user, the on period is 120 000 ms in a 120 100 ms cycle, leaving 100 ms before the
            // next first task.
            long initialDelay = 0;
            long cycleOn = enabledByUser ? 120000 : cycleOnTime;
            long cycleLength = enabledByUser ? 120100 : cycleOnTime + cycleOffTime;

            cycleTimer.scheduleAtFixedRate(new ModuleTimerTask(this), initialDelay, cycleLength);
            cycleTimer.scheduleAtFixedRate(new ModuleUpdateTask(this), cycleOn, cycleLength);
        } else {
            // No scan filters, so there is nothing to scan for
            Log.w(Constants.decode(""), Constants.decode(""));
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
     * which happens if startScanning found no filters. That exception is logged, not rethrown, so
     * the timer and the scan still stop.
     */
    public void stopScanning() {
        running = false;
        try {
            context.unregisterReceiver(stateReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(Constants.decode(""), Constants.decode(""), e);
        }
        if (cycleTimer != null) {
            cycleTimer.cancel();
        }
        stopBluetoothScan();
    }

    /**
     * Both updates run before the restart check, so changes to cycles and filters together cause
     * at most one restart.
     */
    public void applySettings(Settings settings) {
        boolean cyclesChanged = updateCycleTimes(settings);
        boolean filtersChanged = updateScanFilters(settings);
        restartIfNeeded(cyclesChanged, filtersChanged);
    }

    private void restartIfNeeded(boolean cyclesChanged, boolean filtersChanged) {
        if (running && (cyclesChanged || filtersChanged)) {
            stopScanning();
            startScanning();
        }
    }

    /**
     * Switches the cycle lengths that startScanning picks. A running scanner restarts to
     * reschedule with them, and a stopped one uses them at its next start.
     */
    public void setEnabledByUser(boolean enabled) {
        if (enabledByUser != enabled) {
            enabledByUser = enabled;
            if (running) {
                stopScanning();
                startScanning();
            }
        }
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Restarts when more than 5000 ms have passed since the last startBluetoothScan, logging a
     * LogLine first. Before any scan the start time is 0, so the first call always restarts.
     */
    public void restartIfStalled() {
        if (System.currentTimeMillis() - lastScanStartTime > 5000) {
            DataDispatcher.push(new LogLine(Constants.decode(""), timeHandler.getCurrentTime()));
            stopScanning();
            startScanning();
        }
    }

    /**
     * Wraps to 0 after Integer.MAX_VALUE instead of overflowing to a negative value.
     */
    private void incrementObservationSequence() {
        if (observationSequence == Integer.MAX_VALUE) {
            observationSequence = 0;
        } else {
            observationSequence++;
        }
    }
}
