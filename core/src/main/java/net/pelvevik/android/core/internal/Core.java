package net.pelvevik.android.core.internal;

import java.util.List;

import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;
import net.pelvevik.android.core.modules.BeaconLastSeen;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.Step;

public abstract class Core {

    /**
     * This function returns the initialised TimeHandler in Core
     */
    public abstract TimeHandler getTimeHandler();

    /**
     * This function provides access to the EventManager in Core
     */
    public abstract EventManager getEventManager();

    /**
     * This function sends each device's Bluetooth Last Seen
     */
    public abstract void sendBeaconLastSeen(List<BeaconLastSeen> beaconLastSeenList);

    /**
     * This function sends each device's Bluetooth Battery Level
     */
    public abstract void sendBeaconBatteryLevels(List<BeaconBatteryLevel> beaconBatteryLevelList);

    /**
     * This function stores the positions processed by the Bluetooth module
     * in a queue waiting to be sent to the cloud
     */
    public abstract void processPosition(Position position);

    public abstract void sendPositions();

    /**
     * This function stores the Bluetooth observations in a queue waiting to be sent to the cloud
     */
    public abstract void addKinesisSenderData(BluetoothObservation bluetoothObservation);

    public abstract long getBTLastSeen();

    public abstract void addKinesisSenderData(Step step);
}
