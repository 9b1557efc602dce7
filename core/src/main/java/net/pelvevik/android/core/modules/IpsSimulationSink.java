/*
 * Receives injected positions; implementations may ignore start and stop signals.
 */
package net.pelvevik.android.core.modules;

public interface IpsSimulationSink {
    default void onSimulationStopped() {}
    default void onSimulationStarted() {}
    void injectIpsPosition(double lat, double lng, double speedKmh, double heading, String indoorId);
}
