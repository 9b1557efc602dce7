/*
 * Receives BLE scan callbacks and forwards each result to the BluetoothScanner it was built with.
 * Single results are forwarded only when they carry a scan record, but batch results are forwarded
 * without that check.
 */
package net.pelvevik.android.ips;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import java.util.List;

final class BleScanCallback extends ScanCallback {

    final BluetoothScanner scanner;

    BleScanCallback(final BluetoothScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onScanResult(int callbackType, final ScanResult result) {
        if (result != null && result.getScanRecord() != null) {
            scanner.submitObservation(result);
        }
    }

    @Override
    public void onBatchScanResults(final List<ScanResult> results) {
        for (final ScanResult result : results) {
            scanner.submitObservation(result);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        Log.e(StringDecoder.decode(""), StringDecoder.decode("") + errorCode);
        // Only a registration failure leads to an adapter reset: the scanner is flagged as waiting
        // for Bluetooth and the adapter is disabled. Other error codes are only logged.
        if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
            scanner.waitingForBluetooth = true;
            scanner.bluetoothAdapter.disable();
        }
    }
}
