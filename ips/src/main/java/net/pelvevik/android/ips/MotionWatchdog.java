/*
 * Records the time of the latest accelerometer and rotation-vector events. On every event, it
 * stops the sensor controller if either stream has been silent for more than 1000 ms.
 */
package net.pelvevik.android.ips;

import net.pelvevik.android.core.events.EventFunction;
import net.pelvevik.android.core.events.EventType;

final class MotionWatchdog implements EventFunction {

    final IPSModule module;

    /**
     * Both start at construction time, so each stream gets one second before it counts as stalled.
     */
    private long lastAccelerometerTime = System.currentTimeMillis();
    private long lastRotationTime = System.currentTimeMillis();

    MotionWatchdog(final IPSModule module) {
        this.module = module;
    }

    @Override
    public void run(final EventType eventType) {
        if (eventType.equals(EventType.ACCELEROMETER)) {
            lastAccelerometerTime = System.currentTimeMillis();
        }
        if (eventType.equals(EventType.ROTATION_VECTOR)) {
            lastRotationTime = System.currentTimeMillis();
        }
        // Checked after the update, so an accelerometer event arriving 1500 ms after the last
        // rotation event still stops scanning.
        if ((System.currentTimeMillis() - lastAccelerometerTime) > 1000
                || (System.currentTimeMillis() - lastRotationTime) > 1000) {
            module.sensorController.stopScanning();
        }
    }
}
