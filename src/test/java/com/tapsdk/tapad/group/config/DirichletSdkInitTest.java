/*
 * DirichletSdk.init (argument checks, then the config fetch from the ad-server stand-in)
 * and a media global setting put after init reaches the fill report the server receives,
 * with the ThreadManager executors the SDK's work runs on.
 */
package com.tapsdk.tapad.group.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.DirichletSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import stubs.adserver.AdServer;
import testsupport.TestHost;

/**
 * DirichletSdk.init is driven directly and through TestHost, and the fill report is read back from
 * the stub server. ThreadManager's sync and async executors are timed against short deadlines.
 */
@RunWith(RobolectricTestRunner.class)
public class DirichletSdkInitTest {

    @Test
    public void initRefusesBadArgumentsThenFetchesTheConfigsAndTakesGlobalSettings() throws Exception {
        AdServer server = TestHost.startServer();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            final String[] result = new String[1];
            // Called with an activity and a direct listener. The listener has already answered
            // with code -1 by the time init returns, because the result is read with no wait.
            DirichletSdk.init(activity, TestHost.config(TestHost.MEDIA_KEY), new DirichletSdk.InitListener() {
                @Override public void onInitSuccess() { result[0] = "ok"; }
                @Override public void onInitFail(int code, String message) { result[0] = "fail:" + code; }
            });
            assertEquals("fail:-1", result[0]);
            // A media key one character short of the full key fails the same way with code -1.
            assertTrue(TestHost.initSdk(TestHost.config(TestHost.MEDIA_KEY.substring(0, 63))).startsWith("fail:-1:"));

            assertEquals("ok", TestHost.initSdk(TestHost.config(TestHost.MEDIA_KEY)));
            // The server's media config started the Baidu network with its own media id.
            ConfigHelper helper = ConfigHelper.getInstance();
            // The Baidu media config came from the server's answer, with "bd_app_1000" as its
            // media id.
            assertEquals("bd_app_1000", helper.mediaConfigs.get(AdNetworkType.AD_BD).getMediaId());

            // Set after init, this setting must reach both the fill report's extra info and the
            // SDK's own settings JSON.
            DirichletSdk.putMediaGlobalSettings("personalized", "0");
            TestHost.loadReward(DirichletAdManager.get().createAdNative(activity),
                    new DirichletAdRequest.Builder().withSpaceId(2001).build());
            // The fill report is sent asynchronously, so the test waits until the server has
            // received one before parsing its extra info.
            assertTrue(TestHost.await(() -> !server.fills().isEmpty(), 10000));
            assertEquals("0", new JSONObject(server.fills().get(0).getExtraInfo())
                    .getJSONObject("media_global_settings").getString("personalized"));
            assertEquals("0", DirichletSdkImpl.getInstance().getMediaGlobalSettingsJson().getString("personalized"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void anInterruptedWaitStillTimesOutAndADelayedTaskHoldsNoWorker() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        CountDownLatch release = new CountDownLatch(1);
        // The worker thread sets its own interrupt flag before the call. The 200 ms wait must
        // still end in TimeoutException and leave the flag set.
        Thread waiter = new Thread(() -> {
            Thread.currentThread().interrupt();
            try {
                // The task would block up to 9 s on release, far past the 200 ms limit.
                ThreadManager.syncExecuteWithResult(() -> release.await(9, TimeUnit.SECONDS), 200, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                calls.add("timeout, interrupted " + Thread.currentThread().isInterrupted());
            } catch (Exception e) {
                calls.add(e.toString());
            }
        });
        waiter.setDaemon(true);
        waiter.start();
        // Bounded join: if the call hangs, calls stays empty and the assertion below fails instead
        // of the test hanging.
        waiter.join(3000);
        // Lets the 9 s task end now so it stops occupying an executor thread.
        release.countDown();
        assertEquals("[timeout, interrupted true]", calls.toString());

        calls.clear();
        // A task delayed by 1500 ms is queued before an immediate one.
        ThreadManager.asyncExecute(() -> calls.add("delayed"), 1500);
        ThreadManager.asyncExecute(() -> calls.add("now"));
        // "now" must run within 700 ms, well before the delay ends, so the delayed task is not
        // occupying a worker while it waits.
        assertTrue(TestHost.await(() -> calls.contains("now"), 700));
        // Both tasks eventually run, including the delayed one.
        assertTrue(TestHost.await(() -> calls.size() == 2, 5000));
    }
}
