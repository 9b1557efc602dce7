/*
 * Takes Bluetooth observations and steps, optionally forwards each raw observation to the core,
 * and feeds observations in time order to the positioner. At most once per second a position is
 * requested from the positioner on a background thread. That position gets a floor and, for
 * surfaces with geo conversion, a latitude and longitude, before it is handed back to the core.
 * Surfaces are looked up by id in a map that updateSurfaces replaces, and applySettings controls
 * raw-data forwarding.
 */
package net.pelvevik.android.ips;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.internal.Core;
import net.pelvevik.android.core.internal.Position;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Step;
import net.pelvevik.android.core.modules.Surface;

public class GeneratedDataHandler {
    // Position calculation
    private final Positioner positioner;
    /**
     * A single thread runs queued position computations one after another, in the order they were
     * submitted.
     */
    private final ExecutorService positionerExecutorService =
            Executors.newSingleThreadExecutor();

    // Required classes
    private final Core core;
    /**
     * Keyed by surface id; processPosition reads it on the executor thread.
     */
    private Map<String, Surface> surfaceMap = new HashMap<>();

    // Settings from the cloud
    private boolean sendRawData = true;

    // Positioning events
    private long lastUpdate = 0;

    // Log
    private int logSequenceNumber;

    public GeneratedDataHandler(Core core, Positioner positioner, List<Surface> surfaces) {
        this.core = core;
        this.positioner = positioner;

        updateSurfaces(surfaces);
    }

    // Timestamps of the last accepted observations; observations more than 10 ms older are dropped
    private long lastBT, lastStep;


    public void processBluetooth(BluetoothObservation bluetoothObservation) {
        if (sendRawData) {
            core.addKinesisSenderData(bluetoothObservation);
        }

        boolean bluetoothUsed = false;
        // The check allows 10 ms of jitter: with lastBT at 1000, an observation at 985 (15 ms
        // older) is dropped, while one at 995 is accepted and moves lastBT back to 995.
        if (lastBT - bluetoothObservation.getObservationTimestamp() > 10) {
            String log = "Dropping BT observation because of timestamp order." +
                    (lastBT - bluetoothObservation.getObservationTimestamp()) +
                    " millis before the last one.";
            Log.w("IPS_POSITIONER", log);
        } else {
            lastBT = bluetoothObservation.getObservationTimestamp();
            // A position is considered only when the positioner reports that it used the
            // observation.
            bluetoothUsed = positioner.processBluetoothObservation(bluetoothObservation);
            // Positioner has used this bt observation, try to generate a position event
            if (bluetoothUsed && shouldGeneratePosition()) {
                // Reset our last position timer
                lastUpdate = SystemClock.elapsedRealtime();
                // lastUpdate is set before the task runs, so the one-second throttle counts from
                // submission, not from when the position is ready.
                positionerExecutorService.submit(() -> {
                    processPosition(positioner.getPosition());
                });
            }
        }
    }

    public void processStep(Step step) {
        if (sendRawData) {
            core.addKinesisSenderData(step);
        }
        if (lastStep - step.getObservationTimestamp() > 10) {
            String log = "Dropping Step observation because of timestamp order." +
                    (lastStep - step.getObservationTimestamp()) + " millis before the last one.";
            Log.w("IPS_POSITIONER", log);
        } else {
            lastStep = step.getObservationTimestamp();
            positioner.processStep(step);
            // Unlike Bluetooth, an accepted step can always trigger a position, subject only to
            // the throttle.
            if (shouldGeneratePosition()) {
                lastUpdate = SystemClock.elapsedRealtime();
                positionerExecutorService.submit(() -> {
                    processPosition(positioner.getPosition());
                });
            }
        }
    }

    private void processPosition(Position position) {
        // Nothing is sent to the core when the positioner has no position yet.
        if (position == null) return;
        Surface positionSurface = surfaceMap.get(position.getSurfaceId());

        // If the surface id is unknown, the position goes to the core without a floor or
        // coordinates.
        if (positionSurface != null) {
            if (positionSurface.getFloor() != null) {
                position.setFloor(positionSurface.getFloor());
            }
            if (positionSurface.isGeoConversion()) {
                double[] latlng = getLatLngFromPosition(position, positionSurface);
                position.setLat(latlng[0]);
                position.setLng(latlng[1]);
            }
        }
        core.processPosition(position);
    }

    private double[] getLatLngFromPosition(Position position, Surface surface) {
        double[] latlng = new double[2];
        // Example: y=10, yCorrectionScale=2, latScale=100000, originLat=59 gives 10/2/100000+59 =
        // 59.00005. The longitude uses x and the lng fields in the same way.
        latlng[0] = ((position.getY() / surface.getYCorrectionScale()) / surface.getLatScale())
                + surface.getOriginLat();
        latlng[1] = ((position.getX() / surface.getXCorrectionScale()) / surface.getLngScale())
                + surface.getOriginLng();
        return latlng;
    }

    private boolean shouldGeneratePosition() {
        // lastUpdate starts at 0, so the first accepted observation passes once elapsedRealtime is
        // at least 1000 ms.
        return SystemClock.elapsedRealtime() - lastUpdate >= 1000;
    }

    private void incrementSequenceNumber() {
        if (logSequenceNumber == Integer.MAX_VALUE) {
            // We reached the max int of numbers, we should roll over to zero
            logSequenceNumber = 0;
        } else {
            logSequenceNumber++;
        }
    }

    public void updateSurfaces(List<Surface> surfaces) {
        // A null list keeps the current map. Otherwise a new map is built, and a later surface
        // with a duplicate id replaces an earlier one.
        if (surfaces != null) {
            surfaceMap = new HashMap<>();
            for (Surface surface : surfaces) {
                surfaceMap.put(surface.getSurfaceId(), surface);
            }
        }
    }

    public void applySettings(Settings settings) {
        // Send raw data unless the settings explicitly disable it
        if (settings.getSendRawData() == null || settings.getSendRawData()) {
            sendRawData = true;
        } else {
            // Only set false if explicitly false in settings
            sendRawData = false;
        }
    }
}
