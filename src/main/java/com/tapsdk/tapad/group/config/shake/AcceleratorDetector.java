/*
 * Turns accelerometer samples into shake triggers. Each processed sample is compared per axis with
 * the previous processed one, the change is scaled by 100, and the result is checked against
 * per-axis thresholds from the ad UI config.
 */
package com.tapsdk.tapad.group.config.shake;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.tapsdk.tapad.group.config.AdUIConfig;

public class AcceleratorDetector implements SensorEventListener {

    private static final int UPDATE_TIME_INTERVAL = 70;

    /**
     * While true, the next sample only seeds the baseline; resetParams sets it again.
     */
    private boolean isFirst = true;

    private float lastX;

    private float lastY;

    private float lastZ;

    private long lastUpdateTime;

    /**
     * These defaults are overwritten by resetParams in the constructor.
     */
    private float xCriticalSpeed = 150f;
    private float yCriticalSpeed = 150f;
    private float zCriticalSpeed = 150f;
    private boolean xEnable = false;
    private boolean yEnable = false;
    private boolean zEnable = false;

    private final ShakeDetectorListener listener;

    public AcceleratorDetector(AdUIConfig config, ShakeDetectorListener listener) {
        resetParams(config);
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        final int sensorType = event.sensor.getType();
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            if (isFirst) {
                lastX = event.values[0];
                lastY = event.values[1];
                lastZ = event.values[2];
                lastUpdateTime = System.currentTimeMillis();
                isFirst = false;
                return;
            }

            final long currentUpdateTime = System.currentTimeMillis();
            final long timeInterval = currentUpdateTime - lastUpdateTime;
            // Samples closer than 70 ms to the last processed one are dropped without moving the
            // baseline, so each delta spans at least 70 ms.
            if (timeInterval < UPDATE_TIME_INTERVAL) {
                return;
            }
            lastUpdateTime = currentUpdateTime;

            // For example, x going from 1.0 to 3.0 gives 100 × 2.0 = 200, which passes the default
            // threshold of 150.
            final float deltaX = 100 * Math.abs(event.values[0] - lastX);
            final float deltaY = 100 * Math.abs(event.values[1] - lastY);
            final float deltaZ = 100 * Math.abs(event.values[2] - lastZ);
            lastX = event.values[0];
            lastY = event.values[1];
            lastZ = event.values[2];

            // Axes are tested in the order z, y, x, with codes 9, 8, 7. A sample fires at most one
            // trigger, and every qualifying sample fires again.
            if (zEnable && deltaZ > zCriticalSpeed) {
                listener.onShakeTrigger(9, deltaZ);
                return;
            }
            if (yEnable && deltaY > yCriticalSpeed) {
                listener.onShakeTrigger(8, deltaY);
                return;
            }
            if (xEnable && deltaX > xCriticalSpeed) {
                listener.onShakeTrigger(7, deltaX);
            }
        }
    }

    public void resetParams(AdUIConfig config) {
        xEnable = config.isxSpeedEnable();
        yEnable = config.isySpeedEnable();
        zEnable = config.iszSpeedEnable();
        xCriticalSpeed = config.getxSpeed();
        yCriticalSpeed = config.getySpeed();
        zCriticalSpeed = config.getzSpeed();
        isFirst = true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
