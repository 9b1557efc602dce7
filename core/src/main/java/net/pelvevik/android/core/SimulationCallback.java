package net.pelvevik.android.core;

/**
 * What a simulation session tells the host app.
 */
public interface SimulationCallback {
    void onSimulationConnected();

    void onSimulationDisconnected();

    /**
     * Carries a message for the host app; the interface sets no rule on null.
     */
    void onSimulationError(String message);
}
