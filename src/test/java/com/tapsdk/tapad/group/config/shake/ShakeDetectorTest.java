/*
 * Job 13: a code bit whose UI config turns shake on gets an accelerometer listener that reports a
 * shake on an enabled axis once the change passes its threshold; unregistering stops it, and a
 * config with shake off registers nothing.
 */
package com.tapsdk.tapad.group.config.shake;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.tapsdk.tapad.AppContextHolder;
import com.tapsdk.tapad.group.config.AdUIConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {

    @Test
    public void anEnabledAxisPastItsThresholdTriggersUntilUnregistered() throws Exception {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(manager);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        List<String> triggers = new ArrayList<>();
        ShakeDetector detector = ShakeDetector.getInstance();

        detector.registerShakeDetector(AdUIConfig.getADUIConfig("{\"shake\":false}"), (code, value) -> triggers.add("off"));
        assertEquals(false, sensors.hasListener(detector.acceleratorDetector));

        detector.registerShakeDetector(AdUIConfig.getADUIConfig(
                "{\"shake\":true,\"z_speed_enable\":true,\"z_speed\":150}"), (code, value) -> triggers.add(code + ":" + Math.round((Float) value)));
        Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        send(sensors, accelerometer, 0f, 0f, 1f);   // baseline
        send(sensors, accelerometer, 5f, 0f, 2f);   // x is not enabled; z changes by 100, under 150
        send(sensors, accelerometer, 0f, 0f, 4f);   // z changes by 200
        detector.unregisterShakeDetector();
        send(sensors, accelerometer, 0f, 0f, 9f);
        assertEquals("[9:200]", triggers.toString());
    }

    private static void send(ShadowSensorManager sensors, Sensor sensor, float x, float y, float z) throws InterruptedException {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {x, y, z}).build());
        // The detector drops samples closer than 70 ms to the last one it used.
        Thread.sleep(80);
    }
}
