/*
 * When the space-config request fails, a load falls back to the space config cached from an
 * earlier successful request; a space with nothing cached fails the load. Its own class (JVM) so
 * that no other test has cached a space config first.
 */
package com.tapsdk.tapad.group.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import stubs.adserver.AdServer;
import testsupport.TestHost;

@RunWith(RobolectricTestRunner.class)
public class ConfigFallbackTest {

    @Test
    public void failedSpaceConfigRequestFallsBackToTheCachedConfig() throws Exception {
        AdServer server = TestHost.startServer();
        try {
            assertEquals("ok", TestHost.initSdk(TestHost.config(TestHost.MEDIA_KEY)));
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            DirichletAdNative adNative = DirichletAdManager.get().createAdNative(activity);
            DirichletAdRequest reward = new DirichletAdRequest.Builder().withSpaceId(2001).build();

            // A first load caches the space config of 2001.
            Object first = TestHost.loadReward(adNative, reward);
            assertTrue("first load: " + first, first instanceof DirichletRewardVideoAd);

            // The next space-config request fails: the cached config still serves the load.
            server.failNext(AdServer.SPACE_CONFIG_PATH, 1);
            Object second = TestHost.loadReward(adNative, reward);
            assertTrue("load on cached config: " + second, second instanceof DirichletRewardVideoAd);

            // Nothing cached for 2002: the failed request fails the load with 200001.
            server.failNext(AdServer.SPACE_CONFIG_PATH, 1);
            AtomicReference<Object> third = new AtomicReference<>();
            adNative.loadInterstitialAd(new DirichletAdRequest.Builder().withSpaceId(2002).build(),
                    new DirichletAdNative.InterstitialAdListener() {
                        @Override
                        public void onError(int code, String message) {
                            third.set(code);
                        }

                        @Override
                        public void onInterstitialAdLoad(DirichletInterstitialAd ad) {
                            third.set(ad);
                        }
                    });
            TestHost.await(() -> third.get() != null, 20000);
            assertEquals(200001, third.get());
        } finally {
            server.stop();
        }
    }
}
