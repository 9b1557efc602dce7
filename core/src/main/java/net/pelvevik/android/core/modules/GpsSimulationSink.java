package net.pelvevik.android.core.modules;

/**
 * A module that takes simulated GPS fixes, the counterpart of {@link IpsSimulationSink}.
 */
public interface GpsSimulationSink {
    /**
     * No-op defaults let a sink override only the events it needs.
     */
    default void onSimulationStopped() {}
    default void onSimulationStarted() {}
    void injectLocation(double lat, double lng, float accuracy, String tag);
}
