/*
 * Routes listener callbacks into the position engine and core. Bluetooth observations and steps
 * feed the engine, and at most once per second its generated data is drained onto DataDispatcher's
 * queue on one background thread. Positions go straight to core. A batch is processed by core and
 * queued, then the beacon tracker's battery levels and last-seen times are sent.
 */
package net.pelvevik.android.ips;

import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.Position;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.GeneratedData;
import net.pelvevik.android.core.modules.Step;

final class ObservationDispatcher implements DataListener {

    final IPSModule module;

    /**
     * One worker thread runs drains in submission order, off the calling thread.
     */
    private final ExecutorService executor;
    private long lastSendTime;

    ObservationDispatcher(final IPSModule module) {
        this.module = module;
        executor = Executors.newSingleThreadExecutor();
        lastSendTime = 0;
    }

    @Override
    public void onData(final GeneratedData data) {
        if (data instanceof BluetoothObservation) {
            // Short-circuit: the throttle is consulted only when addObservation returns true.
            // Steps, by contrast, are always added and only the time check applies.
            if (module.positionEngine.addObservation((BluetoothObservation) data)
                    && isSendDue()) {
                // The time is stamped before submitting, so another call within 1000 ms is skipped
                // even if the queued drain has not run yet.
                lastSendTime = SystemClock.elapsedRealtime();
                executor.submit(
                        () -> {
                            DataDispatcher.addAllToQueue(module.positionEngine.drainGeneratedData());
                        }
                );
            }
        } else if (data instanceof Step) {
            module.positionEngine.addStep((Step) data);
            if (isSendDue()) {
                lastSendTime = SystemClock.elapsedRealtime();
                executor.submit(
                        () -> {
                            DataDispatcher.addAllToQueue(module.positionEngine.drainGeneratedData());
                        }
                );
            }
        } else if (data instanceof Position) {
            module.core.processPosition((Position) data);
        }
    }

    @Override
    public void onDataBatch(final List dataBatch) {
        DataDispatcher.addAllToQueue(
                module.core.processGeneratedData(dataBatch));

        module.core.sendBeaconBatteryLevels(module.beaconTracker.getBatteryLevels());
        module.core.sendBeaconLastSeen(module.beaconTracker.getLastSeen());
    }

    private boolean isSendDue() {
        // elapsedRealtime is monotonic since boot; with lastSendTime at 0 the first check passes,
        // e.g. 5000 - 0 >= 1000.
        return SystemClock.elapsedRealtime() - lastSendTime >= 1000;
    }

}
