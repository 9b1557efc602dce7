/*
 * Reacts to Bluetooth adapter state broadcasts on behalf of a BluetoothScanner, reading and
 * writing its running, adapter and waitingForBluetooth fields.
 */
package net.pelvevik.android.ips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BluetoothStateReceiver extends BroadcastReceiver {
    final BluetoothScanner scanner;

    BluetoothStateReceiver(BluetoothScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the action equal to the decoded constant is handled. A missing state extra yields
        // Integer.MIN_VALUE, which falls to the default case and does nothing.
        if (intent.getAction().equals(Constants.decode(""))) {
            int state = intent.getIntExtra(Constants.decode(""), Integer.MIN_VALUE);
            switch (state) {
                case 10: // STATE_OFF
                    // The flag is cleared before enable(), so a later off event does not turn the
                    // adapter on again. The on event that follows then restarts a running scanner.
                    if (scanner.waitingForBluetooth) {
                        scanner.waitingForBluetooth = false;
                        scanner.adapter.enable();
                        return;
                    }
                    break;
                case 12: // STATE_ON
                    if (scanner.running) {
                        scanner.stopScanning();
                        scanner.startScanning();
                        return;
                    }
                    break;
                case 13: // STATE_TURNING_OFF
                    return;
                default:
                    break;
            }
        }
    }
}
