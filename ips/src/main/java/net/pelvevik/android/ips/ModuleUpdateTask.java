/*
 * TimerTask that stops the given scanner's Bluetooth scan each time it fires, ending what
 * ModuleTimerTask started.
 */
package net.pelvevik.android.ips;

import java.util.TimerTask;

final class ModuleUpdateTask extends TimerTask {

    final BluetoothScanner scanner;

    ModuleUpdateTask(BluetoothScanner scanner) {
        this.scanner = scanner;
    }
    @Override
    public void run() {
        scanner.stopBluetoothScan();
    }
}
