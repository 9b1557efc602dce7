package net.pelvevik.android.ips;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pelvevik.android.core.internal.Position;
import net.pelvevik.android.core.internal.TimeHandler;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.Step;

/**
 * Interacts with the native C module to accept inputs from the system as well as returning
 * generated position results
 */
class Positioner {

    //region --- Defaults ---
    private static final double DEFAULT_STARTING_TX = -40;

    /**
     * Default minimum number of beacons passed to the native module when the caller gives null.
     */
    private static final int DEFAULT_MIN_BEACON_COUNT = 3;

    /**
     * Default minimum number of observations passed to the native module when the caller gives
     * null.
     */
    private static final int DEFAULT_MIN_OBS_COUNT = 12;
    //endregion

    //region --- Class Variables ---

    /**
     * Beacons that are loaded into the positioning module
     */
    private final Map<String, Beacon> beaconMap = new HashMap<>();

    /**
     * Provides the current and observation times
     */
    private final TimeHandler timeHandler;

    /**
     * Used to call the native C module for creating and accessing positions
     */
    private final CWrapper cWrapper;

    /**
     * Guards access to the native C module, which may be destroyed while other
     * threads are still passing data in.
     */
    private final Object cWrapperLock = new Object();

    /**
     * Set once the native C module has been destroyed
     */
    private boolean isDestroyed = false;

    /**
     * Used to index positions and related data
     */
    private int sequenceNumber = 0;
    //endregion

    //region --- Constructor ---

    /**
     * Public constructor for Positioner, accepts initial values for the positioning
     * engine and initialises the native C module
     *
     * @param timeHandler Provides the current and observation times
     * @param startingTx If Null uses the default defined in this class
     * @param minBeaconCount If Null uses the default defined in this class
     * @param minObsCount If Null uses the default defined in this class
     * @throws PositionerException If the positioner cannot be created
     */
    public Positioner(final TimeHandler timeHandler, Double startingTx, Integer minBeaconCount,
                      Integer minObsCount) throws PositionerException {
        // The positioner starts out live. The native module is created under the lock only after
        // all null parameters have been replaced by the defaults.
        isDestroyed = false;
        this.timeHandler = timeHandler;

        if (startingTx == null) {
            Log.i("IPS_Positioner", "Starting TX is null, using default of " + DEFAULT_STARTING_TX);
            startingTx = DEFAULT_STARTING_TX;
        } else {
            Log.i("IPS_Positioner", "Starting TX is not null, using provided value of " + startingTx);
        }

        if (minBeaconCount == null) {
            Log.i("IPS_Positioner", "Min Beacon Count is null, using default of " + DEFAULT_MIN_BEACON_COUNT);
            minBeaconCount = DEFAULT_MIN_BEACON_COUNT;
        } else {
            Log.i("IPS_Positioner", "Min Beacon Count is not null, using provided value of " + minBeaconCount);
        }

        if (minObsCount == null) {
            Log.i("IPS_Positioner", "Min Obs Count is null, using default of " + DEFAULT_MIN_OBS_COUNT);
            minObsCount = DEFAULT_MIN_OBS_COUNT;
        } else {
            Log.i("IPS_Positioner", "Min Obs Count is not null, using provided value of " + minObsCount);
        }

        Log.i("IPS_Positioner", "Starting C Library with parameters " + startingTx + " " + minBeaconCount + " " + minObsCount);
        synchronized (cWrapperLock) {
            cWrapper = new CWrapper(startingTx, minBeaconCount, minObsCount);
        }
    }
    //endregion

    //region --- Public ---

    /**
     * Using a list of beacons, build a map of Beacons and use it when filtering
     * Bluetooth Observations
     *
     * @param beacons List of beacons held as a list
     */
    public void updateBeacons(final List<Beacon> beacons) {
        // The map is replaced as a whole. Beacons sharing an rfid keep only the last one in the
        // list, and an empty list makes every later observation return false.
        beaconMap.clear();

        for (final Beacon beacon : beacons) {
            beaconMap.put(beacon.getRfid(), beacon);
        }
    }

    /**
     * Take a Bluetooth observation of a known beacon and pass it on to the native C module
     * for processing
     *
     * @param bluetoothObservation BluetoothObservation object to be used
     * @return true if successfully processed
     */
    public boolean processBluetoothObservation(final BluetoothObservation bluetoothObservation) {
        // Observations whose id is not among the beacons loaded by updateBeacons are dropped and
        // return false without reaching the native module.
        final Beacon beacon = beaconMap.get(bluetoothObservation.getObservedId());
        if (beacon != null) {
            synchronized (cWrapperLock) {
                // Every native call checks isDestroyed under cWrapperLock, so a call racing with
                // destroy() either completes before the native module is released or does nothing.
                if (!isDestroyed) {
                    cWrapper.b(cWrapper.getJavaPositioner(), beacon.getEncryptedString(),
                            beacon.getPreEncryptedValueLength(),
                            bluetoothObservation.getObservationTimestamp(),
                            bluetoothObservation.getRssi());
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Process the step using the C module
     *
     * @param newStep Step to be processed
     */
    public void processStep(final Step newStep) {
        // Steps without a heading are skipped because the native module needs a heading for each
        // step.
        if (newStep.getHeading() != null) {
            Log.i("IPS_Positioner", "Got valid step");
            synchronized (cWrapperLock) {
                if (!isDestroyed) {
                    cWrapper.c(cWrapper.getJavaPositioner(), newStep.getObservationTimestamp(), newStep.getHeading());
                }
            }
        }
    }

    /**
     * Run the next position calculation and build the Position object with supporting
     * data like the strongest filtered beacon
     *
     * @return Position object with X, Y, Surface ID and other data or null if there is none
     */
    public Position getPosition() {
        synchronized (cWrapperLock) {
            if (!isDestroyed) {
                final long currentTime = timeHandler.getCurrentTime();
                // Elapsed realtime is used for timing because it is monotonic, so the calculation
                // duration is not affected by wall-clock changes.
                final long posCalcStart = SystemClock.elapsedRealtime();
                cWrapper.d(cWrapper.getJavaPositioner(), currentTime);

                final long posCalcEnd = SystemClock.elapsedRealtime();

                // Populate the new position
                String surfaceId = cWrapper.h(cWrapper.getJavaPositioner());
                int qualityScore = cWrapper.i(cWrapper.getJavaPositioner());

                double maxFilterRSSI = cWrapper.j(cWrapper.getJavaPositioner());
                double maxFilterRSSIBeaconX = cWrapper.k(cWrapper.getJavaPositioner());
                double maxFilterRSSIBeaconY = cWrapper.l(cWrapper.getJavaPositioner());
                String maxFilterRSSISurface = cWrapper.m(cWrapper.getJavaPositioner());
                int maxFilterRSSISurfaceOccurrences = cWrapper.n(cWrapper.getJavaPositioner());


                // The all-zero surface id or a quality score of 0 means no position. In that case
                // null is returned and the sequence number is not advanced, so returned positions
                // stay consecutive.
                if ("00000000-0000-0000-0000-000000000000".equalsIgnoreCase(surfaceId) || qualityScore == 0) {
                    Log.i("IPS_Positioner", "No position to return");

                    return null;
                }

                // Calculation time is in milliseconds. For example, a start of 5000 and an end of
                // 5003 records 3.
                final Position position = new Position(currentTime,
                        cWrapper.e(cWrapper.getJavaPositioner()),
                        cWrapper.f(cWrapper.getJavaPositioner()),
                        surfaceId,
                        qualityScore,
                        posCalcEnd - posCalcStart,
                        sequenceNumber,
                        "cart",
                        maxFilterRSSI,
                        maxFilterRSSIBeaconX,
                        maxFilterRSSIBeaconY,
                        maxFilterRSSISurface,
                        maxFilterRSSISurfaceOccurrences);

                // Increment sequence number once added to the position buffer
                incrementSequenceNumber();

                return position;
            }
        }

        // Reached only after destroy(). Callers get null, the same as when there is no position.
        return null;
    }

    public void destroy() {
        Log.i("IPS_Positioner", "Destroying positioner");
        synchronized (cWrapperLock) {
            // The guard makes destroy() idempotent, so the native destroy call runs at most once.
            if (!isDestroyed) {
                isDestroyed = true;
                int responseInt = cWrapper.g(cWrapper.getJavaPositioner());
                Log.i("IPS_Positioner", "Destroying positioner Response = " + responseInt);
            }
        }
    }

    /**
     * Used to increment sequence number. Sequence number will be reset when global max integer value is reached.
     */
    private void incrementSequenceNumber() {
        // Wraps to 0 instead of overflowing to a negative value.
        if (sequenceNumber == Integer.MAX_VALUE) {
            sequenceNumber = 0;

        } else {
            sequenceNumber++;
        }
    }
    //endregion
}
