/*
 * TimerTask that starts the given scanner's scan each time the timer fires; ModuleUpdateTask is
 * the stopping counterpart.
 */
package net.pelvevik.android.ips;

import java.util.TimerTask;

final class ModuleTimerTask extends TimerTask {

    final BluetoothScanner scanner;

    ModuleTimerTask(final BluetoothScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void run() {
        scanner.startScan();
    }

}
