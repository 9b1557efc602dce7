/*
 * Grants the scan permission, enables the Robolectric Bluetooth adapter, applies settings listing
 * one valid beacon UUID and one malformed string, and starts the observer. It then checks that
 * exactly one scan is running with exactly one filter, so the malformed entry is dropped without
 * stopping the scan.
 */
package net.pelvevik.android.ips;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;

import java.util.Arrays;
import java.util.List;

import net.pelvevik.android.core.modules.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothObserverTest {

    @Test
    public void aMalformedBeaconUuidLeavesTheValidOnesInTheScan() {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        final BluetoothObserver observer = new BluetoothObserver(app, null, new BeaconMonitor(), null, null);

        observer.applySettings(new Settings("app", false, null, 60, true,
                Arrays.asList("e2c56db5-dffb-48d2-b060-d0f5a71096e0", "not-a-uuid"), null,
                false, false, false, -59.0, false, 0, 0, 1, 1));
        observer.start();

        // The shadow scanner records each started scan with its filters, which is how the test
        // sees what start set up.
        final ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        final List<ShadowBluetoothLeScanner.ScanParams> scans = scanner.getActiveScans();
        assertEquals(1, scans.size());
        // One filter for the one valid UUID; the malformed entry adds none.
        assertEquals(1, scans.get(0).scanFilters().size());
    }
}
