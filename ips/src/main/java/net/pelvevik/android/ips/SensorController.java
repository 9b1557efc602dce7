/*
 * Owns motion sensor registration and step detection. Sensor events go through
 * MotionSensorListener, which updates rotationVector and submits accelerometer samples to the
 * single-thread executor where StepCounter runs. Each detected step is converted to observation
 * time, pushed to DataDispatcher as a Step with a wrapping count, and announced with a STEP event.
 * restartIfStale re-registers the sensors once more than 10 seconds have passed since the last
 * registration.
 */
package net.pelvevik.android.ips;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.LogLine;
import net.pelvevik.android.core.modules.Step;
import net.pelvevik.stepcounter.StepCounter;

final class SensorController {
    private static final int MAX_SENSOR_READINGS = 100;

    private final TimeHandler timeHandler;
    final EventManager eventManager;
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    private long lastRegisterTime;

    final StepCounter stepCounter;

    private final SensorEventListener sensorListener = createSensorListener();
    private final SensorManager sensorManager;
    private int stepCount = 0;

    /**
     * Written by the listener on the sensor thread and read when accelerometer samples are
     * submitted; null until the first rotation event.
     */
    float[] rotationVector;

    public SensorController(SensorManager sensorManager, TimeHandler timeHandler, EventManager eventManager) {
        this.sensorManager = sensorManager;
        this.eventManager = eventManager;
        this.timeHandler = timeHandler;
        stepCounter = new StepCounter();
        // The current count is pushed before the increment, so the first step carries 0.
        stepCounter.addOnStepUpdateListener((timestamp, heading) -> {
            long observationTime = timeHandler.getObservationTime(timestamp);

            // Dispatch observation
            DataDispatcher.push(new Step(observationTime, heading, stepCount));
            incrementStepCount();
            eventManager.eventTrigger(EventType.STEP);
        });
    }

    /**
     * Create the sensor listener which will be passed to the sensor manager.
     */
    @SuppressWarnings("deprecation")
    private SensorEventListener createSensorListener() {
        return new MotionSensorListener(this);
    }

    private void incrementStepCount() {
        if (stepCount == Integer.MAX_VALUE) {
            stepCount = 0;
        } else {
            stepCount++;
        }
    }

    /**
     * 10 000 µs requests about 100 samples per second from each sensor. The registration time is
     * stamped here so restartIfStale measures from this point.
     */
    public void registerSensors() {
        lastRegisterTime = System.currentTimeMillis();

        int SENSOR_SAMPLING_PERIOD_US = 10000;

        // Register rotation vector
        sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(15),
                SENSOR_SAMPLING_PERIOD_US);

        // Register accelerometer
        sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SENSOR_SAMPLING_PERIOD_US);
    }

    /**
     * Removes the listener from both sensors at once.
     */
    public void unregisterSensors() {
        sensorManager.unregisterListener(sensorListener);
    }

    /**
     * Re-registering resets lastRegisterTime, so repeated calls restart at most once every 10
     * seconds, each time sending a LogLine first.
     */
    public void restartIfStale() {
        if (System.currentTimeMillis() - lastRegisterTime > 10000) {
            DataDispatcher.push(new LogLine(Constants.decode(""), timeHandler.getCurrentTime()));
            unregisterSensors();
            registerSensors();
        }
    }
}
