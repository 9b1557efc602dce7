package net.pelvevik.android.ips;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.internal.TimeHandler;
import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.Step;
import net.pelvevik.stepcounter.StepCounter;

/**
 * Used to capture sensor observations from the accelerometer and game rotation vector
 * Feeds sensor measurements to the step counter to generate steps
 */
class InertialObserver {

    /**
     * Generates steps from inertial samples
     */
    private final StepCounter stepCounter;

    /**
     * Handles collecting inertial sensor measurements
     */
    private final SensorManager sensorManager;

    /**
     * Callback used to process inertial sensor measurements for step generation
     */
    private final SensorEventListener sensorCallback;

    /**
     * Event manager for sending messages
     */
    private final EventManager eventManager;

    /**
     * Sample rate
     */
    private static final int SAMPLING_FREQUENCY = 100; // Hz

    private int sequenceNumber = 0;

    /**
     * Give the InertialObserver its own thread
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Time of the last start, for use in reset method
     */
    private long startTime;

    /**
     * Observed Inertial value for rotation vector
     */
    private float[] latestRotationVector;

    //region --- Constructor ---
    public InertialObserver(SensorManager sensorManager, TimeHandler timeHandler,
                            EventManager eventManager, final GeneratedDataHandler generatedDataHandler) {
        this.sensorManager = sensorManager;
        this.eventManager = eventManager;

        stepCounter = new StepCounter();

        // Create the listener
        stepCounter.addOnStepUpdateListener((timestamp, heading) -> {
            // The sensor timestamp is converted to observation time, while the process timestamp
            // records when the step was produced.
            final long stepObservationTimestamp = timeHandler.getObservationTime(timestamp);
            final long processTimestamp = timeHandler.getCurrentTime();

            Log.i("IPS_INERTIAL_OBS", "Generated Step");
            // The step takes the current sequence number before it is incremented, so the first
            // step is numbered 0.
            generatedDataHandler.processStep(new Step(stepObservationTimestamp, processTimestamp, heading, sequenceNumber));

            // Increment sequence number once added to the step buffer
            incrementSequenceNumber();

            eventManager.eventTrigger(EventType.STEP);
        });

        sensorCallback = getSensorCallback();
    }
    //endregion

    //region --- Public ---

    /**
     * Start inertial observer by registering for game rotation vector and accelerometer updates.
     */
    public void start() {
        startTime = System.currentTimeMillis();
        // 10000 microseconds between samples gives the 100 Hz of SAMPLING_FREQUENCY;
        // registerListener treats this only as a hint, so events may arrive faster or slower.
        int valueInUs = 10000;

        sensorManager.registerListener(sensorCallback,
                sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR), valueInUs);
        sensorManager.registerListener(sensorCallback,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), valueInUs);
    }

    /**
     * Stop inertial observer by unregistering from sensor updates.
     */
    public void stop() {
        // Unregisters the listener from every sensor it was registered for, both rotation vector
        // and accelerometer.
        sensorManager.unregisterListener(sensorCallback);
    }

    /**
     * Reset the inertial observer. Does nothing if IO was started within the last 10 seconds.
     */
    public void reset() {
        // A reset is ignored within 10 seconds of the last start, so repeated calls cannot keep
        // re-registering the sensors. Since start() updates startTime, each reset opens a new
        // 10-second window.
        if ((System.currentTimeMillis() - startTime) > 10000) {
            stop();
            start();
        } else {
            Log.i("IPS_INERTIAL_OBS", "Started too recently to do a reset");
        }
    }
    //endregion

    //region --- Private ---
    private SensorEventListener getSensorCallback() {
        return new SensorEventListener() {
            @Override
            public void onSensorChanged(final SensorEvent sensorEvent) {
                // A null event or sensor is ignored rather than throwing on the sensor thread.
                if (sensorEvent != null && sensorEvent.sensor != null) {
                    final int sensorType = sensorEvent.sensor.getType();

                    if (sensorType == Sensor.TYPE_GAME_ROTATION_VECTOR) {
                        // store a copy of the latest rotation vector, as the platform reuses the
                        // event's array, and push event
                        latestRotationVector = sensorEvent.values.clone();
                        eventManager.eventTrigger(EventType.ROTATION_VECTOR);
                    } else if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                        // Accelerometer samples are dropped until a first rotation vector has
                        // arrived, because the step counter needs an orientation with every
                        // sample.
                        if (latestRotationVector != null) {
                            // Step processing runs on the single executor thread, so samples reach
                            // the step counter one at a time and in arrival order. The sample and
                            // the rotation vector are taken at submit time, since the platform
                            // reuses the event for later samples.
                            final long timestamp = sensorEvent.timestamp;
                            final float[] values = sensorEvent.values.clone();
                            final float[] rotationVector = latestRotationVector;
                            executorService.submit(() ->
                                    stepCounter.processSample(timestamp, values, rotationVector));

                            eventManager.eventTrigger(EventType.ACCELEROMETER);
                        }
                    }
                }
            }

            @Override
            public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
                Log.i("IPS_INERTIAL_OBS", "Accuracy changed");
            }
        };
    }

    /**
     * Used to increment sequence number. Sequence number will be reset when global max integer value is reached.
     */
    private void incrementSequenceNumber(){
        // Wraps to 0 instead of overflowing to a negative value, so numbers after
        // Integer.MAX_VALUE restart at 0.
        if (sequenceNumber == Integer.MAX_VALUE) {
            sequenceNumber = 0;

        } else {
            sequenceNumber++;
        }
    }

    //endregion
}
