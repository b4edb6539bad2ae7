/*
 * Loads of the ad types not covered by the Baidu adapter test, the auto-show calls, the
 * reward cache, and the load errors for an empty space config (200001) and no fill (200002).
 * Spaces as in stubs/adserver/data.json: 2001 reward ... 2006 express feed, 2008 a reward space
 * without code bits, 2009 one whose only code bit the Baidu stand-in can't fill, 2010 a Baidu RTB
 * bit above a cheaper TapADN waterfall bit, 2011 a Baidu RTB bit and a TapADN RTB bit bidding below it,
 * 2012 one whose RTB and waterfall bits get no fill and whose REVEAL bit fills.
 */
package com.tapsdk.tapad.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletNativeExpressAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;
import com.tapsdk.tapad.group.tracking.TrackingManager;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.lib_bdadapter.TapBDRewardVideoInnerAd;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import stubs.adserver.AdServer;
import testsupport.TestHost;

/**
 * Mediation loads through DirichletAdNativeImpl against the stub ad server. Results are kept as
 * the ad or the error code, and callbacks are recorded as tags in calls.
 */
@RunWith(RobolectricTestRunner.class)
public class AdLoadTest {
    /**
     * Static so one server and one SDK init serve every test in the class. It is started lazily by
     * the first setUp and stopped once in stopServer.
     */
    private static AdServer server;
    private Activity activity;
    private DirichletAdNativeImpl adNative;
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Only the first test starts the server and runs init. Each later test reuses both and
        // gets just a fresh activity and ad native.
        if (server == null) {
            server = TestHost.startServer();
            assertEquals("ok", TestHost.initSdk(TestHost.config(TestHost.MEDIA_KEY)));
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Cast to the implementation class so tests can inspect its rewardVideoAdMap cache.
        adNative = (DirichletAdNativeImpl) DirichletAdManager.get().createAdNative(activity);
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    static DirichletAdRequest request(long spaceId) {
        return new DirichletAdRequest.Builder().withSpaceId(spaceId).build();
    }

    FrameLayout container() {
        FrameLayout container = new FrameLayout(activity);
        // Set as the activity's content view, so views that auto-show adds to it are attached to a
        // window.
        activity.setContentView(container);
        return container;
    }

    /** Reward load of a space: the ad, or "code:message". */
    Object loadReward(long spaceId) throws InterruptedException {
        // The result is either the ad or a "code:message" string. A null fails here, so callers
        // can cast it or turn it into a string safely.
        Object result = TestHost.loadReward(adNative, request(spaceId));
        assertNotNull(result);
        return result;
    }

    @Test
    public void interstitialBannerSplashAndExpressFeedLoad() throws Exception {
        AtomicReference<Object> inst = new AtomicReference<>();
        AtomicReference<Object> banner = new AtomicReference<>();
        AtomicReference<Object> splash = new AtomicReference<>();
        AtomicReference<Object> express = new AtomicReference<>();
        // All four loads start before any wait and share one 20 s await. Each listener stores the
        // error code in place of the ad, so the failure message shows the code.
        adNative.loadInterstitialAd(request(2002), new DirichletAdNative.InterstitialAdListener() {
            @Override public void onError(int code, String message) { inst.set(code); }
            @Override public void onInterstitialAdLoad(DirichletInterstitialAd ad) { inst.set(ad); }
        });
        adNative.loadBannerAd(request(2003), new DirichletAdNative.BannerAdListener() {
            @Override public void onError(int code, String message) { banner.set(code); }
            @Override public void onBannerAdLoad(DirichletBannerAd ad) { banner.set(ad); }
        });
        adNative.loadSplashAd(request(2004), new DirichletAdNative.SplashAdListener() {
            @Override public void onError(int code, String message) { splash.set(code); }
            @Override public void onSplashAdLoad(DirichletSplashAd ad) { splash.set(ad); }
        });
        adNative.loadExpressFeedAd(request(2006), new DirichletAdNative.NativeExpressAdListener() {
            @Override public void onError(int code, String message) { express.set(code); }
            @Override public void onNativeExpressAdLoad(List<DirichletNativeExpressAd> ads) { express.set(ads); }
        });
        assertTrue(TestHost.await(() -> inst.get() != null && banner.get() != null
                && splash.get() != null && express.get() != null, 20000));
        assertTrue("interstitial: " + inst.get(), inst.get() instanceof DirichletInterstitialAd);
        assertTrue("banner: " + banner.get(), banner.get() instanceof DirichletBannerAd);
        assertNotNull(((DirichletBannerAd) banner.get()).getBannerView());
        assertTrue("splash: " + splash.get(), splash.get() instanceof DirichletSplashAd);
        assertTrue("express: " + express.get(), express.get() instanceof List);
        // data.json asks for two express ads.
        assertEquals(2, ((List<?>) express.get()).size());
    }

    @Test
    public void emptySpaceConfigFailsWith200001AndNoFillWith200002() throws Exception {
        // "200001:" and "200002:" are prefix checks on the "code:message" string returned by
        // loadReward.
        assertTrue(String.valueOf(loadReward(2008)).startsWith("200001:"));
        assertTrue(String.valueOf(loadReward(2009)).startsWith("200002:"));
    }

    @Test
    public void waterfallEndsEarlyOnceRtbFilledAboveThePendingWaterfallPrice() throws Exception {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        runtime.init(activity);
        // Holding the wasm runtime keeps the TapADN waterfall bit from ever answering, so the load
        // can only end before the 30 s waterfall timeout if the waterfall is finished early.
        CountDownLatch release = new CountDownLatch(1);
        // Blocks the wasm runtime queue for the whole load so the TapADN bit cannot answer;
        // release runs in finally.
        runtime.runOnRuntimeQueue(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        try {
            long start = System.currentTimeMillis();
            Object ad = loadReward(2010);
            assertTrue("load of 2010: " + ad, ad instanceof DirichletRewardVideoAd);
            // Well under the 30 s waterfall timeout, so the load must have been ended early by the
            // filled RTB bit.
            assertTrue(System.currentTimeMillis() - start < 10000);
            // The Baidu RTB ad won, not the blocked TapADN one.
            assertTrue(((DirichletRewardVideoAd) ad).getInnerAd() instanceof TapBDRewardVideoInnerAd);
        } finally {
            release.countDown();
        }
    }

    @Test
    public void aTapAdnAdLosingTheAuctionStillLetsTheLoadAnswerWithTheWinner() throws Exception {
        // Space 2011's TapADN bit bids below the Baidu one. The load must still answer, with the
        // Baidu ad as the winner.
        Object ad = loadReward(2011);
        assertTrue("load of 2011: " + ad, ad instanceof DirichletRewardVideoAd);
        assertTrue(((DirichletRewardVideoAd) ad).getInnerAd() instanceof TapBDRewardVideoInnerAd);
        // The reward module logs the loss notice the TapADN ad received.
        assertTrue(TestHost.await(() -> ShadowLog.getLogsForTag("WasmRuntime").stream()
                .anyMatch(item -> item.msg.contains("\"adn\":\"BD\"")), 5000));
    }

    @Test
    public void revealLoaderRunsOnceAndItsAdShows() throws Exception {
        Object loaded = null;
        // Three separate loads of the same space, each of which must produce an ad through the
        // reveal bit.
        for (int i = 0; i < 3; i++) {
            loaded = loadReward(2012);
            assertTrue("load of 2012: " + loaded, loaded instanceof DirichletRewardVideoAd);
        }
        // The reveal group is started (and reported) once per request.
        TrackingManager.getInstance().flush();
        TestHost.await(() -> false, 1000);
        long starts = server.statusEvents().stream().filter(e -> "dirichlet_reveal_start".equals(e.optString("event"))
                && e.optJSONObject("params") != null && e.optJSONObject("params").optLong("ad_space_id") == 2012L).count();
        // One "dirichlet_reveal_start" for space 2012 per load: three loads give three, not one
        // per loader attempt.
        assertEquals(3, starts);
        DirichletRewardVideoAd ad = (DirichletRewardVideoAd) loaded;
        ad.setRewardAdInteractionListener(new DirichletRewardVideoAd.RewardAdInteractionListener() {
            @Override public void onAdShow() { calls.add("show"); }
            @Override public void onAdClose() { calls.add("close"); }
            @Override public void onAdClick() { calls.add("click"); }
            @Override public void onRewardVerify(boolean ok, int amount, String name, int code, String msg) { calls.add("reward"); }
        });
        ad.showRewardVideoAd(activity);
        assertTrue(calls.toString(), TestHost.await(() -> calls.contains("close"), 10000));
        // The exact order is checked: show first, reward before close, and no click.
        assertEquals("[show, reward, close]", calls.toString());
    }

    @Test
    public void bannerAndInterstitialAutoShow() throws Exception {
        FrameLayout container = container();
        // Banner auto-show loads and places the banner into the attached container itself. A child
        // view in it proves the banner was added.
        adNative.showBannerAutoAd(request(2003), container, new DirichletAdNative.BannerAutoAdListener() {
            @Override public void onError(int code, String message) { calls.add("bannerError:" + code); }
            @Override public void onAdShow() { calls.add("bannerShow"); }
            @Override public void onAdClick() { calls.add("bannerClick"); }
            @Override public void onAdClose() { calls.add("bannerClose"); }
        });
        assertTrue(calls.toString(), TestHost.await(() -> calls.contains("bannerShow"), 20000));
        assertTrue(container.getChildCount() > 0);

        // The interstitial auto-show is given the activity rather than a container and must reach
        // onAdShow.
        adNative.showInterstitialAutoAd(request(2002), activity, new DirichletAdNative.InterstitialAutoAdListener() {
            @Override public void onError(int code, String message) { calls.add("instError:" + code); }
            @Override public void onAdShow() { calls.add("instShow"); }
            @Override public void onAdClose() { calls.add("instClose"); }
            @Override public void onAdClick() { calls.add("instClick"); }
        });
        assertTrue(calls.toString(), TestHost.await(() -> calls.contains("instShow"), 20000));
    }

    @Test
    public void aNewSplashAutoShowInvalidatesTheEarlierRequest() throws Exception {
        FrameLayout container = container();
        // Both requests go to the same container back to back, the first before it could show.
        for (final String name : new String[] {"first", "second"}) {
            adNative.showSplashAutoAd(request(2004), container, new DirichletAdNative.SplashAutoAdListener() {
                @Override public void onError(int code, String message) { calls.add(name + "Error:" + code); }
                @Override public void onAdShow() { calls.add(name + "Show"); }
                @Override public void onAdClick() { calls.add(name + "Click"); }
                @Override public void onAdClose() { calls.add(name + "Close"); }
            });
        }
        assertTrue(calls.toString(), TestHost.await(() -> calls.contains("secondShow"), 20000));
        // Waits a further 500 ms so late callbacks from the first request would have time to
        // appear.
        TestHost.await(() -> false, 500);
        // The first request gets no callback at all, not even an error, and only one splash view
        // is in the container.
        assertEquals("[secondShow]", calls.toString());
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void autoShowUsesTheCacheAndDropsAnInvalidCachedAd() throws Exception {
        DirichletAdNative.RewardVideoAutoAdListener listener = new DirichletAdNative.RewardVideoAutoAdListener() {
            @Override public void onError(int code, String message) { calls.add("error:" + code); }
            @Override public void onAdShow() { calls.add("show"); }
            @Override public void onAdClose() { calls.add("close"); }
            @Override public void onAdClick() { calls.add("click"); }
            @Override public void onRewardVerify(boolean ok, int amount, String name, int code, String msg) { calls.add("reward"); }
        };
        // Preloading space 2001 fills its cache entry. The await then waits until the entry holds
        // one ad.
        adNative.preLoad(request(2001), 3);
        assertTrue(TestHost.await(() -> adNative.rewardVideoAdMap.containsKey(2001L)
                && adNative.rewardVideoAdMap.get(2001L).size() == 1, 20000));
        // A cache hit shows at once and refills the cache silently.
        adNative.showRewardVideoAutoAd(request(2001), activity, listener);
        assertTrue(calls.toString(), TestHost.await(() -> calls.contains("close"), 10000));
        assertTrue(TestHost.await(() -> adNative.rewardVideoAdMap.get(2001L).size() == 1, 20000));

        // The refilled ad goes invalid: it is dropped and reported, and a fresh load is shown.
        DirichletRewardVideoAd cached = adNative.rewardVideoAdMap.get(2001L).peek();
        String trackId = cached.getTrackId();
        cached.destroy();
        calls.clear();
        adNative.showRewardVideoAutoAd(request(2001), activity, listener);
        assertTrue(calls.toString(), TestHost.await(() -> calls.contains("close"), 20000));
        assertFalse(adNative.rewardVideoAdMap.get(2001L).contains(cached));
        // Polls the server's status events, flushing tracking on each miss, until one reports the
        // invalid cached ad for space 2001.
        assertTrue(TestHost.await(() -> {
            for (JSONObject e : server.statusEvents()) {
                JSONObject params = e.optJSONObject("params");
                if ("dirichlet_cache_ad_invalid".equals(e.optString("event")) && params != null
                        && params.optLong("ad_space_id") == 2001L) {
                    return true;
                }
            }
            TrackingManager.getInstance().flush();
            return false;
        }, 20000));
    }
}
