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

        if (type == 15) { // rotation
            sensorController.rotationVector = event.values;
            sensorController.eventManager.eventTrigger(EventType.ROTATION_VECTOR);
        } else if (type == Sensor.TYPE_ACCELEROMETER && sensorController.rotationVector != null) {
            sensorController.executor.submit(() ->
                    sensorController.stepCounter.processSample(event.timestamp, event.values, sensorController.rotationVector)
            );
            sensorController.eventManager.eventTrigger(EventType.ACCELEROMETER);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
