package net.pelvevik.android.ips;

import android.content.Context;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.ArrayList;

import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.events.EventTask;
import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.Beacons;
import net.pelvevik.android.core.modules.LogLine;
import net.pelvevik.android.core.modules.Module;
import net.pelvevik.android.core.modules.NavigationSettings;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Transferable;

public final class IPSModule implements Module {
    PositionEngine positionEngine;

    Core core;

    SensorController sensorController;
    BluetoothScanner bluetoothScanner;
    BeaconLastSeenTracker beaconTracker;

    private Beacons beacons;
    private NavigationSettings navigationSettings;
    private Settings settings;

    private TimeHandler timeHandler;

    public IPSModule() {
    }

    @Override
    public String getName() {
        return Constants.decode("");
    }

    @Override
    public void flushData() {
        // Flush all observation data in the queue to the dispatcher
        ArrayList<DataModel> chunk = new ArrayList<>();
        DataDispatcher.getDataQueue().drainTo(chunk);
        DataDispatcher.getObservationDispatcher().send(chunk);

        // Send beacon last seen and battery level messages
        if (core != null && beaconTracker != null) {
            core.sendBeaconBatteryLevels(beaconTracker.getBatteryLevels());
            core.sendBeaconLastSeen(beaconTracker.buildLastSeenList());
        }
    }

    @Override
    public String start(Context context, TimeHandler timeHandler) {
        this.timeHandler = timeHandler;

        stop(context);

        // Set up the data listener
        DataListener dataListener = createDataListener();
        DataDispatcher.setDataListener(dataListener);

        try {
            positionEngine = new PositionEngine(timeHandler);
        } catch (InitException e) {
            String errorMessage = Constants.decode("");
            Log.e(Constants.decode(""), errorMessage);
            return errorMessage;
        }

        beaconTracker = new BeaconLastSeenTracker(timeHandler);

        if (beacons != null) {
            positionEngine.setBeacons(beacons);
        }

        DataDispatcher.setContext(context);
        DataDispatcher.scheduleSendWork(context);

        DataDispatcher.push(new LogLine(Constants.decode(""), timeHandler.getCurrentTime()));

        bluetoothScanner = new BluetoothScanner(context, timeHandler, beaconTracker, core.getEventManager());
        if (settings != null) {
            bluetoothScanner.applySettings(settings);
        }

        if (navigationSettings != null) {
            bluetoothScanner.setEnabledByUser(navigationSettings.isOn());
        }

        bluetoothScanner.startScanning();

        SensorManager sensorManager = (SensorManager) context.getSystemService(Constants.decode(""));
        sensorController = new SensorController(sensorManager, timeHandler, core.getEventManager());
        sensorController.registerSensors();

        registerTasks();

        return null;
    }

    @Override
    public void stop(Context context) {
        DataDispatcher.push(new LogLine(Constants.decode(""), timeHandler.getCurrentTime()));

        DataDispatcher.setContext(context);

        if (bluetoothScanner != null) {
            bluetoothScanner.stopScanning();
            bluetoothScanner = null;
        }

        if (sensorController != null) {
            sensorController.unregisterSensors();
            sensorController = null;
        }

        if (positionEngine != null) {
            positionEngine.reset();
            positionEngine = null;
        }
    }

    @Override
    public void registerCore(Core core) {
        this.core = core;
    }


    @Override
    public void transferConfig(Transferable content) {
        if (content instanceof Beacons) {
            beacons = (Beacons) content;
            if (positionEngine != null) {
                positionEngine.setBeacons((Beacons) content);
            }
        } else if (content instanceof NavigationSettings) {
            navigationSettings = (NavigationSettings) content;
            if (bluetoothScanner != null) {
                bluetoothScanner.setEnabledByUser(((NavigationSettings) content).isOn());
            }
        } else if (content instanceof Settings) {
            settings = (Settings) content;
            if (bluetoothScanner != null) {
                bluetoothScanner.applySettings(settings);
            }
        }
    }

    private void registerTasks() {
        core.getEventManager().addTask(new EventTask(Constants.decode(""), EventType.all(), new BluetoothWatchdog(this)));
        core.getEventManager().addTask(new EventTask(Constants.decode(""), EventType.all(), new MotionWatchdog(this)));
    }

    private DataListener createDataListener() {
        return new ObservationDispatcher(this);
    }
}
