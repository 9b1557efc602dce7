/*
 * STAND-IN: the maker's step counter library is not served by any registry, so this small step
 * detector stands in for it, with only the members that the IPS module's InertialObserver calls.
 * It is written from that caller, not from the library.
 */
package net.pelvevik.stepcounter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Detects steps in accelerometer samples and gives each step the heading of the device, read from
 * the game rotation vector that came with the sample.
 */
public final class StepCounter {

    /**
     * Told of each step: its sensor timestamp (ns) and the heading in radians, from -pi to pi,
     * clockwise from the rotation vector's reference direction.
     */
    public interface OnStepUpdateListener {
        void onStepUpdate(long timestamp, Double heading);
    }

    private static final double GRAVITY = 9.81;
    // A step peaks above this much acceleration beyond gravity (m/s^2) ...
    private static final double PEAK_THRESHOLD = 1.5;
    // ... and the next one can only start once the signal has fallen below this again
    private static final double RESET_THRESHOLD = 0.5;
    // Steps closer together than this are one step (ns)
    private static final long MIN_STEP_INTERVAL_NS = 250_000_000L;
    // Weight of each new sample in the smoothed magnitude
    private static final double SMOOTHING = 0.3;

    private final List<OnStepUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private double smoothed = GRAVITY;
    private boolean armed = true;
    private long lastStepTimestamp = Long.MIN_VALUE;

    public void addOnStepUpdateListener(final OnStepUpdateListener listener) {
        listeners.add(listener);
    }

    /**
     * @param timestamp      the sample's sensor timestamp, in nanoseconds
     * @param acceleration   x, y and z acceleration in m/s^2
     * @param rotationVector x, y, z (and optionally w) of the game rotation vector
     */
    public void processSample(final long timestamp, final float[] acceleration, final float[] rotationVector) {
        final double magnitude = Math.sqrt(acceleration[0] * acceleration[0]
                + acceleration[1] * acceleration[1] + acceleration[2] * acceleration[2]);
        smoothed += SMOOTHING * (magnitude - smoothed);
        final double excess = smoothed - GRAVITY;

        if (excess < RESET_THRESHOLD) {
            armed = true;
        } else if (armed && excess > PEAK_THRESHOLD
                && (lastStepTimestamp == Long.MIN_VALUE || timestamp - lastStepTimestamp >= MIN_STEP_INTERVAL_NS)) {
            armed = false;
            lastStepTimestamp = timestamp;
            final Double heading = heading(rotationVector);
            for (final OnStepUpdateListener listener : listeners) {
                listener.onStepUpdate(timestamp, heading);
            }
        }
    }

    // The azimuth of the rotation that the unit quaternion (x, y, z, w) describes
    private static Double heading(final float[] rotationVector) {
        if (rotationVector == null || rotationVector.length < 3) {
            return null;
        }
        final double x = rotationVector[0];
        final double y = rotationVector[1];
        final double z = rotationVector[2];
        final double w = rotationVector.length > 3
                ? rotationVector[3] : Math.sqrt(Math.max(0.0, 1.0 - x * x - y * y - z * z));
        return Math.atan2(2.0 * (x * y - z * w), 1.0 - 2.0 * (x * x + z * z));
    }
}
