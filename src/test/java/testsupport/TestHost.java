/*
 * Shared test plumbing: the ad-server stand-in with the SDK's hosts pointed at it, an SDK init that
 * waits for its listener, and a main-looper wait. Each test class runs in its own JVM (surefire
 * reuseForks=false), so SDK singletons start fresh per class but are shared by its tests.
 */
package testsupport;

import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.adserver.AdServer;

public final class TestHost {
    public static final long MEDIA_ID = 1000L;
    public static final String MEDIA_KEY = "7f3a9c2e5b8d41f6a0c3e7b2d9f4a8c1e4b7d2a9f6c3018b5e2d7a4c9f1b6e3d";

    private TestHost() {
    }

    /** Starts the stand-in server and points the config, event and API hosts at it. */
    public static AdServer startServer() throws java.io.IOException {
        AdServer server = new AdServer(0);
        server.start();
        System.setProperty("tapad.config.host", server.baseUrl());
        System.setProperty("tapad.event.host", server.baseUrl());
        System.setProperty("tapad.api.base", server.baseUrl());
        return server;
    }

    public static DirichletAdConfig config(String mediaKey) {
        return new DirichletAdConfig.Builder().withMediaId(MEDIA_ID).withMediaName("test").withMediaKey(mediaKey).build();
    }

    /** DirichletSdk.init with the application context; returns "ok" or "fail:<code>:<msg>". */
    public static String initSdk(DirichletAdConfig config) throws InterruptedException {
        final String[] result = new String[1];
        DirichletSdk.init(RuntimeEnvironment.getApplication(), config, new DirichletSdk.InitListener() {
            @Override
            public void onInitSuccess() {
                result[0] = "ok";
            }

            @Override
            public void onInitFail(int code, String message) {
                result[0] = "fail:" + code + ":" + message;
            }
        });
        await(() -> result[0] != null, 20000);
        return result[0];
    }

    /** A reward load through DirichletAdNative; returns the ad, "code:message", or null on timeout. */
    public static Object loadReward(DirichletAdNative adNative, DirichletAdRequest request) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        adNative.loadRewardVideoAd(request, new DirichletAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                result.set(code + ":" + message);
            }

            @Override
            public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) {
                result.set(ad);
            }
        });
        await(() -> result.get() != null, 20000);
        return result.get();
    }

    /** Runs the main looper until done is true or timeoutMs has passed; returns done. */
    public static boolean await(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        return done.getAsBoolean();
    }
}
