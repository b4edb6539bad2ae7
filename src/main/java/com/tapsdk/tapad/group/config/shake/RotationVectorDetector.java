/*
 * Detects tilting from the rotation-vector sensor. Each sample becomes azimuth, pitch and roll in
 * whole degrees, and the running minimum and maximum of each angle are kept from the first sample
 * on. When an enabled axis's span exceeds its degree threshold, the listener is told.
 */
package com.tapsdk.tapad.group.config.shake;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.tapsdk.tapad.group.config.AdUIConfig;

public class RotationVectorDetector implements SensorEventListener {

    private int xDegreeMin;
    private int yDegreeMin;
    private int zDegreeMin;
    private int xDegreeMax;
    private int yDegreeMax;
    private int zDegreeMax;

    private boolean isFirst = true;

    private int xCriticalDegree;
    private int yCriticalDegree;
    private int zCriticalDegree;
    private boolean xEnable = false;
    private boolean yEnable = false;
    private boolean zEnable = false;

    private final ShakeDetectorListener listener;

    public RotationVectorDetector(AdUIConfig config, ShakeDetectorListener listener) {
        resetParams(config);
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            float[] r = new float[16];
            // A 16-element array makes this call fill a 4×4 matrix, which getOrientation also
            // accepts.
            SensorManager.getRotationMatrixFromVector(r, event.values);

            float[] orientation = new float[3];
            SensorManager.getOrientation(r, orientation);
            // The first sample after construction or resetParams sets min and max to the same
            // angle, so every span starts at zero.
            if (isFirst) {
                isFirst = false;
                // Azimuth, pitch and roll are stored as z, x and y. The int cast truncates toward
                // zero, so 29.9 becomes 29.
                zDegreeMin = zDegreeMax = (int) Math.toDegrees(orientation[0]);
                xDegreeMin = xDegreeMax = (int) Math.toDegrees(orientation[1]);
                yDegreeMin = yDegreeMax = (int) Math.toDegrees(orientation[2]);
                return;
            }

            // The range only widens until resetParams, so once a span passes its threshold every
            // later sample triggers again.
            // Azimuth wraps at ±180, so a sample more than half a turn beyond the range is taken
            // across the wrap: 179 then -179 gives a span of 2, not 358.
            int z = (int) Math.toDegrees(orientation[0]);
            if (z - zDegreeMax > 180) {
                z -= 360;
            } else if (zDegreeMin - z > 180) {
                z += 360;
            }
            zDegreeMax = Math.max(zDegreeMax, z);
            xDegreeMax = Math.max(xDegreeMax, (int) Math.toDegrees(orientation[1]));
            yDegreeMax = Math.max(yDegreeMax, (int) Math.toDegrees(orientation[2]));

            zDegreeMin = Math.min(zDegreeMin, z);
            xDegreeMin = Math.min(xDegreeMin, (int) Math.toDegrees(orientation[1]));
            yDegreeMin = Math.min(yDegreeMin, (int) Math.toDegrees(orientation[2]));

            // The order is z, y, x with codes 6, 5, 4, and the value is the integer span. For
            // example, pitch ranging from -10 to 25 gives an x span of 35, which triggers against
            // a threshold of 30.
            if (zEnable) {
                int zDiff = zDegreeMax - zDegreeMin;
                if (zDiff > zCriticalDegree) {
                    listener.onShakeTrigger(6, zDiff);
                    return;
                }
            }
            if (yEnable) {
                int yDiff = yDegreeMax - yDegreeMin;
                if (yDiff > yCriticalDegree) {
                    listener.onShakeTrigger(5, yDiff);
                    return;
                }
            }
            if (xEnable) {
                int xDiff = xDegreeMax - xDegreeMin;
                if (xDiff > xCriticalDegree) {
                    listener.onShakeTrigger(4, xDiff);
                }
            }
        }
    }

    public void resetParams(AdUIConfig config) {
        xEnable = config.isxDegreeEnable();
        yEnable = config.isyDegreeEnable();
        zEnable = config.iszDegreeEnable();
        xCriticalDegree = config.getxDegree();
        yCriticalDegree = config.getyDegree();
        zCriticalDegree = config.getzDegree();
        isFirst = true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
