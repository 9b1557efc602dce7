/*
 * Wires the indoor positioning parts together for Core. start builds a new BeaconMonitor,
 * Positioner, GeneratedDataHandler and the Bluetooth and inertial observers, then pushes any
 * stored configuration into them. startNavigation and stopNavigation only start and stop the two
 * observers, while stop also destroys the positioner and drops the observers and the handler.
 * Configuration can arrive before or after start, because transferConfig stores it and applyConfig
 * only touches parts that exist. The beacon monitor survives stop, so flushData and
 * getMonitoringInfo keep reporting afterwards.
 */
package net.pelvevik.android.ips;

import android.content.Context;
import android.hardware.SensorManager;
import android.util.Log;

import net.pelvevik.android.core.internal.Core;
import net.pelvevik.android.core.internal.Position;
import net.pelvevik.android.core.internal.SDKConfiguration;
import net.pelvevik.android.core.modules.IpsSimulationSink;
import net.pelvevik.android.core.modules.Module;
import net.pelvevik.android.core.modules.MonitoringInfo;
import net.pelvevik.android.core.modules.Settings;

public final class IPSModule implements Module, IpsSimulationSink {
    // A simulated position has no quality of its own: it counts as the lowest real one
    private static final int SIMULATED_POSITION_QUALITY = 1;

    Core core;

    BeaconMonitor beaconMonitor;
    Positioner positioner;
    GeneratedDataHandler generatedDataHandler;
    BluetoothObserver bluetoothObserver;
    InertialObserver inertialObserver;

    private SDKConfiguration config;
    private int simulatedSequenceNumber = 0;

    public IPSModule() {
    }

    @Override
    public String getName() {
        return Constants.decode("");
    }

    /**
     * Sends nothing until start has set core and the monitor.
     */
    @Override
    public void flushData() {
        // Send beacon last seen and battery level messages
        if (core != null && beaconMonitor != null) {
            core.sendBeaconBatteryLevels(beaconMonitor.getBeaconBatteryLevels());
            core.sendBeaconLastSeen(beaconMonitor.getLastSeen());
        }
    }

    /**
     * stop runs first, so a positioner left from an earlier start is destroyed before the new one
     * is made. Settings values are passed as null when no configuration has been transferred yet.
     * Returns null on success, or the decoded error message when Positioner creation fails; in
     * that case none of the later parts are created.
     */
    @Override
    public String start(Context context, Core core) {
        this.core = core;

        stop();

        final Settings settings = config != null ? config.getSettings() : null;
        beaconMonitor = new BeaconMonitor();

        try {
            positioner = new Positioner(core.getTimeHandler(),
                    settings != null ? settings.getStartingTx() : null,
                    settings != null ? settings.getMinBeaconCount() : null,
                    settings != null ? settings.getMinObsCount() : null);
        } catch (PositionerException e) {
            String errorMessage = Constants.decode("");
            Log.e(Constants.decode(""), errorMessage);
            return errorMessage;
        }

        generatedDataHandler = new GeneratedDataHandler(core, positioner,
                config != null ? config.getSurfaces() : null);
        bluetoothObserver = new BluetoothObserver(context.getApplicationContext(),
                core.getTimeHandler(), beaconMonitor, core.getEventManager(), generatedDataHandler);

        SensorManager sensorManager = (SensorManager) context.getSystemService(Constants.decode(""));
        inertialObserver = new InertialObserver(sensorManager, core.getTimeHandler(),
                core.getEventManager(), generatedDataHandler);

        // Configuration transferred before start has not yet reached these new parts, so it is
        // applied now.
        if (config != null) {
            applyConfig();
        }

        return null;
    }

    @Override
    public void startNavigation() {
        if (bluetoothObserver != null) {
            bluetoothObserver.start();
        }
        if (inertialObserver != null) {
            inertialObserver.start();
        }
    }

    @Override
    public void stopNavigation() {
        if (bluetoothObserver != null) {
            bluetoothObserver.stop();
        }
        if (inertialObserver != null) {
            inertialObserver.stop();
        }
    }

    /**
     * Both targets are null before start and after stop, hence the checks.
     */
    @Override
    public void heartbeat() {
        if (bluetoothObserver != null) {
            bluetoothObserver.heartbeat();
        }
        if (inertialObserver != null) {
            inertialObserver.reset();
        }
    }

    /**
     * stopNavigation runs before the references are cleared, so the observers are stopped rather
     * than just dropped; beaconMonitor is kept.
     */
    @Override
    public void stop() {
        stopNavigation();

        if (positioner != null) {
            positioner.destroy();
            positioner = null;
        }
        bluetoothObserver = null;
        inertialObserver = null;
        generatedDataHandler = null;
    }

    @Override
    public void transferConfig(SDKConfiguration sdkConfiguration, boolean foreground) {
        config = sdkConfiguration;
        applyConfig();
    }

    // Hands the settings, beacons and surfaces on to the parts that are running
    private void applyConfig() {
        // config must be non-null here. Beacons go to the positioner only when present, surfaces
        // go to the handler even when null, and null settings are skipped.
        final Settings settings = config.getSettings();
        if (positioner != null && config.getBeacons() != null) {
            positioner.updateBeacons(config.getBeacons());
        }
        if (generatedDataHandler != null) {
            generatedDataHandler.updateSurfaces(config.getSurfaces());
            if (settings != null) {
                generatedDataHandler.applySettings(settings);
            }
        }
        if (bluetoothObserver != null && settings != null) {
            bluetoothObserver.applySettings(settings);
        }
    }

    /**
     * Returns null before the first start; after that it reports the monitor's latest Bluetooth
     * data, last-seen list and battery levels.
     */
    @Override
    public MonitoringInfo getMonitoringInfo() {
        if (beaconMonitor == null) {
            return null;
        }
        final MonitoringInfo monitoringInfo = new MonitoringInfo();
        monitoringInfo.setLatestBt(beaconMonitor.getLatestBt());
        monitoringInfo.setBeaconsLastSeen(beaconMonitor.getLastSeen());
        monitoringInfo.setBeaconBatteryLevels(beaconMonitor.getBeaconBatteryLevels());
        return monitoringInfo;
    }

    /**
     * The sequence is post-incremented, so the first simulated position gets 0. Nothing is sent
     * before start has set core.
     */
    @Override
    public void injectIpsPosition(double lat, double lng, double speedKmh, double heading, String indoorId) {
        if (core == null) {
            return;
        }
        core.processPosition(new Position(core.getTimeHandler().getCurrentTime(), lat, lng, indoorId,
                SIMULATED_POSITION_QUALITY, simulatedSequenceNumber++, "cart"));
    }
}
