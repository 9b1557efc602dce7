/*
 * Feeds Bluetooth observations and headed steps into the native engine held by CWrapper, and reads
 * positions back from it. setBeacons must run first, because observations whose id is not in the
 * beacon map never reach the engine. getPosition advances the engine to the current time, then
 * reads x and y and stamps a wrapping sequence number.
 */
package net.pelvevik.android.ips;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import net.pelvevik.android.core.Position;
import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.Beacons;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.Step;

final class PositionEngine {
    private final CWrapper wrapper;

    private final Map<String, Beacon> beaconMap = new HashMap<>();
    private final TimeHandler timeHandler;
    private int positionSequence = 0;

    public PositionEngine(TimeHandler timeHandler) throws InitException {
        this.timeHandler = timeHandler;
        wrapper = new CWrapper();
    }

    private void incrementSequence() {
        if (positionSequence == Integer.MAX_VALUE) {
            positionSequence = 0;
        } else {
            positionSequence++;
        }
    }

    /**
     * Returns true when the observation is forwarded. The beacon's encrypted string and
     * pre-encrypted value length go in as the id and power level arguments.
     */
    public boolean processObservation(BluetoothObservation observation) {
        Beacon matchingBeacon = beaconMap.get(observation.getObservedId());

        if (matchingBeacon != null) {
            wrapper.b(
                    wrapper.getHandle(),
                    matchingBeacon.getEncryptedString(),
                    matchingBeacon.getPreEncryptedValueLength(),
                    observation.getTimestamp(),
                    observation.getRssi());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Steps without a heading are ignored.
     */
    public void processStep(Step step) {
        if (step.getHeading() != null) {
            wrapper.c(wrapper.getHandle(), step.getTimestamp(), step.getHeading());
        }
    }

    /**
     * The native update is timed with elapsedRealtime, and the elapsed milliseconds go into the
     * Position beside the current time and the x and y coordinates. The sequence value is used
     * before the increment and wraps to 0 after Integer.MAX_VALUE.
     */
    public Position getPosition() {
        long start = timeHandler.getCurrentTime();
        long began = SystemClock.elapsedRealtime();

        wrapper.d(wrapper.getHandle(), start);

        long stop = SystemClock.elapsedRealtime();

        Position result = new Position(start, wrapper.e(wrapper.getHandle()), wrapper.f(wrapper.getHandle()), Constants.decode(""), stop - began, positionSequence);
        incrementSequence();
        return result;
    }

    /**
     * Replaces the whole map; when beacons share an rfid, only the last one is kept.
     */
    public void setBeacons(Beacons beaconList) {
        beaconMap.clear();

        for (Beacon beacon: beaconList.getBeaconList()) {
            beaconMap.put(beacon.getRfid(), beacon);
        }
    }

    public void reset() {
        wrapper.g(wrapper.getHandle());
    }

}
