/*
 * Exposes the SDK to the host app as static calls, each of which forwards to PelveVikImpl: start,
 * stop, instance lookup, and switching a simulation session on or off. The instance methods,
 * reached through getInstance(), are abstract and are supplied by the running implementation.
 */
package net.pelvevik.android.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.pelvevik.android.core.internal.Core;
import net.pelvevik.android.core.internal.PelveVikImpl;

/**
 * The SDK's entry point: a host app starts it with a {@link Configuration} and stops it again.
 */
public abstract class PelveVik {

    public static void start(@NonNull final Configuration configuration) {
        PelveVikImpl.start(configuration);
    }

    public static void stop() {
        PelveVikImpl.stop();
    }

    /**
     * Marked nullable, so callers must check the result before calling any of the abstract methods
     * below on it.
     */
    @Nullable
    public static PelveVik getInstance() {
        return PelveVikImpl.getInstance();
    }

    public static void activateSimulation(@NonNull final String simulationToken, @Nullable final SimulationCallback callback) {
        PelveVikImpl.activateSimulation(simulationToken, callback);
    }

    public static void deactivateSimulation() {
        PelveVikImpl.deactivateSimulation();
    }

    public abstract boolean setAlias(@NonNull String key, @NonNull String value);

    public abstract void restart();

    public abstract boolean isRunning();

    public abstract void setLowPowerMode(boolean lowPowerMode);

    public abstract String getDeviceId();

    public abstract Configuration getCurrentConfiguration();

    /**
     * Nullable, so callers must handle null before reading any coordinate from the result.
     */
    @Nullable
    public abstract Location getLastLocation();

    public abstract Core getCore();

    public static String decode(Object s) {
        return (String) s;
    }

    public static String unscramble(Object s) {
        return (String) s;
    }

    public static String decryptString(Object s) {
        return (String) s;
    }

    public static String version1(Object s) {
        return (String) s;
    }
}
