/*
 * A process-wide singleton that owns one accelerometer detector and one rotation-vector detector,
 * and registers both with the system sensor service through the application context. An atomic
 * flag allows only one active registration at a time, unregistering clears it, and resetShakeParms
 * pushes new thresholds into the live detectors.
 */
package com.tapsdk.tapad.group.config.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.tapsdk.tapad.AppContextHolder;
import com.tapsdk.tapad.group.config.AdUIConfig;

import java.util.concurrent.atomic.AtomicBoolean;

public class ShakeDetector {
    private static volatile ShakeDetector instance;

    public static ShakeDetector getInstance() {
        if (instance == null) {
            synchronized (ShakeDetector.class) {
                if (instance == null) {
                    instance = new ShakeDetector();
                }
            }
        }
        return instance;
    }

    /**
     * True while a registration is in place; compareAndSet lets only one of several concurrent
     * register calls proceed.
     */
    AtomicBoolean registered = new AtomicBoolean(false);
    AcceleratorDetector acceleratorDetector;
    RotationVectorDetector rotationVectorDetector;

    private ShakeDetector() {
    }

    public void clearShakeDetector() {
        unregisterShakeDetector();
        acceleratorDetector = null;
        rotationVectorDetector = null;
    }

    public void registerShakeDetector(AdUIConfig config, ShakeDetectorListener listener) {
        if (config == null || !config.isShake() || !registered.compareAndSet(false, true)) {
            return;
        }

        // registered is already set here, so if setup throws it stays true and later registrations
        // are ignored until unregisterShakeDetector runs.
        try {
            SensorManager sm = (SensorManager) AppContextHolder.appContext.getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometerSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor rotationVectorSensor = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

            // Fresh detectors share the caller's listener and replace any detectors kept from an
            // earlier call.
            acceleratorDetector = new AcceleratorDetector(config, listener);
            rotationVectorDetector = new RotationVectorDetector(config, listener);
            //注册传感器监听器
            sm.registerListener(acceleratorDetector, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
            sm.registerListener(rotationVectorDetector, rotationVectorSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
            // ignore
        }
    }

    public void resetShakeParms(AdUIConfig config) {
        // Reapplying the config also makes each detector re-seed its baseline on the next sample.
        if (acceleratorDetector != null) {
            acceleratorDetector.resetParams(config);
        }

        if (rotationVectorDetector != null) {
            rotationVectorDetector.resetParams(config);
        }
    }

    public void unregisterShakeDetector() {
        // registered is cleared before unregistering. The detector fields are kept, so
        // resetShakeParms still reaches them until clearShakeDetector runs.
        registered.compareAndSet(true, false);
        try {
            SensorManager sm = (SensorManager) AppContextHolder.appContext.getSystemService(Context.SENSOR_SERVICE);
            sm.unregisterListener(acceleratorDetector);
            sm.unregisterListener(rotationVectorDetector);
        } catch (Exception e) {
            // do nothing
        }
    }
}
