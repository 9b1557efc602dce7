/*
 * Records when the last Bluetooth observation event arrived. On any other event, if more than 5000
 * ms have passed since then, it asks a scanner that is scanning and has Bluetooth enabled to
 * restart if stalled.
 */
package net.pelvevik.android.ips;

import net.pelvevik.android.core.events.EventFunction;
import net.pelvevik.android.core.events.EventType;

final class BluetoothWatchdog implements EventFunction {

    final IPSModule module;

    private long lastObservationTime;

    BluetoothWatchdog(final IPSModule module) {
        this.module = module;
    }

    @Override
    public void run(final EventType eventType) {
        // lastObservationTime starts at 0, so before the first observation every other event sees
        // a huge gap and runs the stall check.
        if (eventType.equals(EventType.BT_OBS)) {
            lastObservationTime = System.currentTimeMillis();
        } else if ((System.currentTimeMillis() - lastObservationTime) > 5000) {
            if (module.bluetoothScanner != null
                    && module.bluetoothScanner.isScanning()
                    && module.bluetoothScanner.isBluetoothEnabled()) {
                module.bluetoothScanner.restartIfStalled();
            }
        }
    }
}
