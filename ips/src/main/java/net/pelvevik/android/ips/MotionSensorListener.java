/*
 * Feeds rotation-vector and accelerometer events from SensorManager into a SensorController, with
 * step detection running on its executor.
 */
package net.pelvevik.android.ips;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import net.pelvevik.android.core.events.EventType;

final class MotionSensorListener implements SensorEventListener {
    final SensorController sensorController;

    MotionSensorListener(SensorController sensorController) {
        this.sensorController = sensorController;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event == null || event.sensor == null) return;

        int type = event.sensor.getType();

        // Each rotation event stores a fresh copy, so the snapshot handed along with an
        // accelerometer sample is never changed afterwards.
        if (type == 15) { // rotation
            sensorController.rotationVector = event.values.clone();
            sensorController.eventManager.eventTrigger(EventType.ROTATION_VECTOR);
        } else if (type == Sensor.TYPE_ACCELEROMETER && sensorController.rotationVector != null) {
            final long timestamp = event.timestamp;
            final float[] values = event.values.clone();
            final float[] rotationVector = sensorController.rotationVector;
            sensorController.executor.submit(() ->
                    sensorController.stepCounter.processSample(timestamp, values, rotationVector)
            );
            sensorController.eventManager.eventTrigger(EventType.ACCELEROMETER);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
