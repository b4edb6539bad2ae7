/*
 * A code bit whose UI config turns shake on gets an accelerometer listener that reports a
 * shake on an enabled axis once the change passes its threshold; unregistering stops it, and a
 * config with shake off registers nothing. An azimuth turn across ±180 counts only the turn. A
 * shown splash whose code bit turns shake on (space 2004's bd_splash_wf_high in
 * stubs/adserver/data.json) takes a shake as a click until it closes.
 */
package com.tapsdk.tapad.group.config.shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.FrameLayout;

import com.tapsdk.tapad.AppContextHolder;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;
import com.tapsdk.tapad.group.config.AdUIConfig;
import com.tapsdk.tapad.group.entities.DirichletSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubs.adserver.AdServer;
import testsupport.TestHost;

/**
 * Robolectric supplies the application, the shadowed SensorManager and the main looper that both
 * tests use; the shadow manager starts with no sensors, so each test adds its own before it asks
 * getDefaultSensor for one.
 */
@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {

    @Test
    public void anEnabledAxisPastItsThresholdTriggersUntilUnregistered() throws Exception {
        // This test drives the detector directly, without SDK init, so it sets the application
        // context by hand first.
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(manager);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        List<String> triggers = new ArrayList<>();
        // The detector is a singleton, so one instance is registered with each config in turn;
        // acceleratorDetector is its listener field, which the shadow manager is asked about.
        ShakeDetector detector = ShakeDetector.getInstance();

        // With shake false, registering adds no accelerometer listener, and the "off" callback
        // never runs: the final list holds no "off".
        detector.registerShakeDetector(AdUIConfig.getADUIConfig("{\"shake\":false}"), (code, value) -> triggers.add("off"));
        assertEquals(false, sensors.hasListener(detector.acceleratorDetector));

        // Only the z speed is enabled, with a threshold of 150; the callback records the reported
        // code and the value rounded to a whole number.
        detector.registerShakeDetector(AdUIConfig.getADUIConfig(
                "{\"shake\":true,\"z_speed_enable\":true,\"z_speed\":150}"), (code, value) -> triggers.add(code + ":" + Math.round((Float) value)));
        Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        send(sensors, accelerometer, 0f, 0f, 1f);   // baseline
        send(sensors, accelerometer, 5f, 0f, 2f);   // x is not enabled; z changes by 100, under 150
        // The z change from 2 to 4 is 200, which passes 150. It is measured from the previous
        // sample, not from the baseline: from 1 to 4 it would be 300, and the assertion expects
        // 200.
        send(sensors, accelerometer, 0f, 0f, 4f);   // z changes by 200
        // After unregistering, the jump from 4 to 9 (500) records nothing, so the list keeps its
        // single entry.
        detector.unregisterShakeDetector();
        send(sensors, accelerometer, 0f, 0f, 9f);
        assertEquals("[9:200]", triggers.toString());

        // An azimuth turn across ±180 counts only the turn.
        triggers.clear();
        // Only the z angle is enabled, with a threshold of 30 degrees.
        detector.registerShakeDetector(AdUIConfig.getADUIConfig(
                "{\"shake\":true,\"z_degree_enable\":true,\"z_degree\":30}"), (code, value) -> triggers.add(code + ":" + value));
        Sensor rotation = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Each value is a turn about the z axis in degrees, sent as a rotation-vector quaternion.
        for (double turn : new double[] {178.5, -178.5, -140.5}) {   // azimuth -178, 178 (4 degrees on), 140
            // A rotation of θ about z has the quaternion components (0, 0, sin(θ/2), cos(θ/2)),
            // hence the half angle.
            double half = Math.toRadians(turn) / 2;
            send(sensors, rotation, 0f, 0f, (float) Math.sin(half), (float) Math.cos(half));
        }
        detector.unregisterShakeDetector();
        // 42 is the short way across ±180 between azimuths -178 and 140: |140 − (−178)| = 318, and
        // 360 − 318 = 42. The 4-degree step between -178 and 178 stays under 30 and triggers
        // nothing.
        assertEquals("[6:42]", triggers.toString());
    }

    @Test
    public void aShownSplashWithShakeOnTakesAShakeAsAClickUntilItCloses() throws Exception {
        // The server has to start before init, because startServer points the SDK's hosts at it
        // through system properties.
        AdServer server = TestHost.startServer();
        try {
            assertEquals("ok", TestHost.initSdk(TestHost.config(TestHost.MEDIA_KEY)));
            SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
            ShadowSensorManager sensors = shadowOf(manager);
            // The accelerometer is added before the show, so getDefaultSensor can return the
            // sensor that the shake samples are sent from.
            sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
            Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // setup() takes the activity through its lifecycle, so the container set as its
            // content is attached to a window.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AtomicReference<DirichletSplashAd> splash = new AtomicReference<>();
            DirichletAdManager.get().createAdNative(activity).loadSplashAd(
                    new DirichletAdRequest.Builder().withSpaceId(2004).build(), new DirichletAdNative.SplashAdListener() {
                        @Override public void onError(int code, String message) { }
                        @Override public void onSplashAdLoad(DirichletSplashAd ad) { splash.set(ad); }
                    });
            // await runs the main looper while the load completes on the server round trip.
            assertTrue(TestHost.await(() -> splash.get() != null, 20000));
            List<String> calls = new ArrayList<>();
            // The listener is set before show() so that onAdShow is recorded.
            splash.get().setSplashInteractionListener(new DirichletSplashAd.SplashInteractionListener() {
                @Override public void onAdShow() { calls.add("show"); }
                @Override public void onAdClick() { calls.add("click"); }
                @Override public void onAdClose() { calls.add("close"); }
            });
            FrameLayout container = new FrameLayout(activity);
            activity.setContentView(container);
            splash.get().show(container);

            send(sensors, accelerometer, 0f, 0f, 1f);   // baseline
            // A z change from 1 to 4 is 300 by the detector's scale, which passes the threshold of
            // 150.
            send(sensors, accelerometer, 0f, 0f, 4f);   // z changes by 300, over the bit's 150
            String trackId = splash.get().getTrackId();
            // The shake counts as a click only if the server receives a click event carrying this
            // ad's track id.
            assertTrue(TestHost.await(() -> server.events().stream().anyMatch(e -> trackId.equals(e.getTrackId())
                    && e.getEventType() == DirichletSdk.EventType.EventType_click), 10000));
            container.findViewWithTag("close").performClick();
            send(sensors, accelerometer, 0f, 0f, 9f);   // after the close: no click
            // A condition that is always false makes await idle the looper for the full 300 ms,
            // which gives a late click time to arrive before the check.
            TestHost.await(() -> false, 300);
            // Exactly one click: the post-close sample of 9 adds none.
            assertEquals("[show, click, close]", calls.toString());
        } finally {
            server.stop();
        }
    }

    private static void send(ShadowSensorManager sensors, Sensor sensor, float... values) throws InterruptedException {
        // The shadow delivers the event to the registered listeners on the calling thread.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
        // The detector drops samples closer than 70 ms to the last one it used.
        Thread.sleep(80);
    }
}
