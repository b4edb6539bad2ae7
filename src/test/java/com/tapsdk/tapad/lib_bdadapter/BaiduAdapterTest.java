/*
 * The Baidu adapter through the mediation layer, against the ad-server stand-in and the Baidu
 * stand-in: a reward video (space 2001) and a native feed (space 2005) loaded through
 * DirichletAdNative and shown, and the loaders' own refusals.
 */
package com.tapsdk.tapad.lib_bdadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import stubs.adserver.AdServer;
import testsupport.TestHost;

@RunWith(RobolectricTestRunner.class)
public class BaiduAdapterTest {
    /**
     * Started by the first setUp in this JVM and shared by every test of the class, so the SDK is
     * initialised against it only once; it is stopped after the class.
     */
    private static AdServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The null check keeps the server start and SDK init to one per JVM, because the SDK
        // singletons persist across this class's tests.
        if (server == null) {
            server = TestHost.startServer();
            assertEquals("ok", TestHost.initSdk(TestHost.config(TestHost.MEDIA_KEY)));
        }
        // Each test gets a fresh, set-up activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @AfterClass
    public static void stopServer() {
        // The server is still null if no setUp ran.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void rewardVideoLoadsAndShows() throws Exception {
        DirichletAdRequest request = new DirichletAdRequest.Builder().withSpaceId(2001).build();
        // The reward name and amount pass through to onRewardVerify, where the expected entry is
        // "reward:true:5:coin".
        request.rewardName = "coin";
        request.rewardAmount = 5;
        Object loaded = TestHost.loadReward(DirichletAdManager.get().createAdNative(activity), request);
        assertTrue("load of 2001: " + loaded, loaded instanceof DirichletRewardVideoAd);
        DirichletRewardVideoAd ad = (DirichletRewardVideoAd) loaded;
        // The inner ad has the Baidu adapter's type, which shows that mediation served space 2001
        // through this adapter.
        assertTrue(ad.getInnerAd() instanceof TapBDRewardVideoInnerAd);
        assertTrue(ad.isValid());

        // A thread-safe list, since the ad's callbacks and the test's reads may run on different
        // threads.
        List<String> calls = new CopyOnWriteArrayList<>();
        ad.setRewardAdInteractionListener(new DirichletRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdShow() {
                calls.add("show");
            }

            @Override
            public void onAdClose() {
                calls.add("close");
            }

            @Override
            public void onAdClick() {
                calls.add("click");
            }

            @Override
            public void onRewardVerify(boolean verify, int amount, String name, int errorCode, String errorMsg) {
                calls.add("reward:" + verify + ":" + amount + ":" + name);
            }
        });
        ad.showRewardVideoAd(activity);
        TestHost.await(() -> calls.contains("close"), 10000);
        // The order is fixed, and no click happens during a plain show.
        assertEquals(Arrays.asList("show", "reward:true:5:coin", "close"), calls);
        // The stand-in ad is used up by the show.
        assertFalse(ad.isValid());
    }

    @Test
    public void nativeFeedLoadsAndShows() throws Exception {
        AtomicReference<Object> loaded = new AtomicReference<>();
        DirichletAdManager.get().createAdNative(activity).loadNativeFeedAd(
                new DirichletAdRequest.Builder().withSpaceId(2005).build(),
                new DirichletAdNative.NativeFeedAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        loaded.set(code + ":" + message);
                    }

                    @Override
                    public void onNativeFeedAdLoad(List<DirichletNativeFeedAd> ads) {
                        loaded.set(ads);
                    }
                });
        // A timeout leaves the value null; the instanceof check that follows then fails and prints
        // it.
        TestHost.await(() -> loaded.get() != null, 20000);
        // onError stores a "code:message" String, so only a successful load passes as a List.
        assertTrue("load of 2005: " + loaded.get(), loaded.get() instanceof List);
        @SuppressWarnings("unchecked")
        List<DirichletNativeFeedAd> ads = (List<DirichletNativeFeedAd>) loaded.get();
        assertFalse(ads.isEmpty());
        DirichletNativeFeedAd ad = ads.get(0);
        assertTrue(ad.getTitle(), ad.getTitle().startsWith("Baidu ad bd_native_"));

        // Shown in an attached container: exposure reports the show, a tap on a click view the click.
        DirichletAdNativeContainer container = new DirichletAdNativeContainer(activity);
        TextView title = new TextView(activity);
        title.setText(ad.getTitle());
        container.addView(title);
        // The container must be attached for exposure to report the show.
        activity.setContentView(container);
        List<String> calls = new CopyOnWriteArrayList<>();
        // The title is the only click view; the list of creative views is empty.
        ad.registerViewForInteraction(activity, container, Collections.singletonList(title), new ArrayList<View>(),
                new DirichletNativeFeedAd.AdInteractionListener() {
                    @Override
                    public void onAdShow(DirichletNativeFeedAd a) {
                        calls.add("show");
                    }

                    @Override
                    public void onAdClick(DirichletNativeFeedAd a) {
                        calls.add("click");
                    }
                });
        // Waiting for the show first fixes the order as show, then click.
        TestHost.await(() -> calls.contains("show"), 10000);
        title.performClick();
        TestHost.await(() -> calls.contains("click"), 10000);
        assertEquals(Arrays.asList("show", "click"), calls);
    }

    /** Records the loader's answer: "ok" or the failure code. */
    private static <B> IAdIpc.IAdLoadListener<B> recorder(AtomicReference<Object> answer) {
        // onLoadSuccess stores "ok" and onLoadFail stores the code, so one reference shows which
        // path the loader took.
        return new IAdIpc.IAdLoadListener<B>() {
            @Override
            public void onLoadSuccess(List<B> ads) {
                answer.set("ok");
            }

            @Override
            public void onLoadFail(int code, String msg) {
                answer.set(code);
            }
        };
    }

    @Test
    public void loadersRefuseWithoutInitOrActivity() {
        DirichletAdRequest request = new DirichletAdRequest.Builder().withSpaceId(2001).build();
        AtomicReference<Object> reward = new AtomicReference<>();
        AtomicReference<Object> feed = new AtomicReference<>();
        // initSuccess is static state shared by every test in this JVM, so its value is saved here
        // and restored in finally.
        boolean wasInit = TapBDManagerHolder.initSuccess.get();
        try {
            TapBDManagerHolder.initSuccess.set(false);
            new TapBDRewardedAdLoadRunnable().loadAd(activity, request, recorder(reward));
            new TapBDNativeFeedAdLoadRunnable().loadAd(activity, request, recorder(feed));
            // Checked right after loadAd without await: without init, both loaders refuse with
            // 9999 before returning.
            assertEquals(9999, reward.get());
            assertEquals(9999, feed.get());

            reward.set(null);
            feed.set(null);
            TapBDManagerHolder.initSuccess.set(true);
            // With init set but the application context passed instead of an activity, both
            // loaders still refuse with 9999.
            new TapBDRewardedAdLoadRunnable().loadAd(RuntimeEnvironment.getApplication(), request, recorder(reward));
            new TapBDNativeFeedAdLoadRunnable().loadAd(RuntimeEnvironment.getApplication(), request, recorder(feed));
            assertEquals(9999, reward.get());
            assertEquals(9999, feed.get());
        } finally {
            TapBDManagerHolder.initSuccess.set(wasInit);
        }
    }
}
