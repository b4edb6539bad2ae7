/*
 * The Gameworks plug-in driven as the host drives it: host settings as system properties, then
 * initComponents, preloadAd, showAd("video" / "inst" / "banner") and hideBanner on an activity,
 * against the ad-server stand-in. The SDK singletons are shared by the methods, so the plug-in is
 * set up once, lazily.
 */
package com.brineria.gameworks_adsdk.gwadsdk_dirichlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADBannerListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADPreloadListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADRewardListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADShowListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.adserver.AdServer;
import testsupport.TestHost;

/**
 * All tests share one plug-in, activity and calls list, so each test clears calls before acting
 * and waits for the callbacks it needs rather than counting them.
 */
@RunWith(RobolectricTestRunner.class)
public class GameworksPluginTest {
    /**
     * Three comma-separated parts, media id first and media key last; the init-fail test shows a
     * key under 64 characters fails the SDK init.
     */
    static final String APP_ID = TestHost.MEDIA_ID + ",example," + TestHost.MEDIA_KEY;

    static AdServer server;
    static GWADSDK_dirichlet ads;
    static Activity activity;
    /**
     * A CopyOnWriteArrayList, since callbacks may be added from other threads while the test
     * thread iterates the list in called and calledPrefix.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    static boolean called(String call) {
        return calls.contains(call);
    }

    /**
     * Matching on a prefix lets a check ignore the ad name or reward text inside the parentheses.
     */
    static boolean calledPrefix(String prefix) {
        for (String c : calls) {
            if (c.startsWith(prefix)) return true;
        }
        return false;
    }

    static final IGameworksADPreloadListener PRELOAD = new IGameworksADPreloadListener() {
        @Override public void onPreloadSuccess(String n) { calls.add("onPreloadSuccess(" + n + ")"); }
        @Override public void onPreloadFailed(String n, String msg) { calls.add("onPreloadFailed(" + n + ")"); }
    };

    /** Host settings, listeners, initComponents and preloadAd, once per class. */
    static void setUpPlugin() throws Exception {
        // Returns at once after the first call, so whichever test runs first pays for the setup
        // and the others reuse its plug-in, server and activity.
        if (ads != null) return;
        server = TestHost.startServer();
        String p = GWADSDK_dirichlet.ADSRV_MARK;
        // The host settings are set as system properties before the plug-in is built and
        // initialised, in the same order the init-fail test uses.
        System.setProperty("gameworks." + p + ".appid", APP_ID);
        System.setProperty("gameworks." + p + ".videoSceneID", "2001");
        System.setProperty("gameworks." + p + ".instSceneID", "2002");
        System.setProperty("gameworks." + p + ".bannerSceneID", "2003");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ads = new GWADSDK_dirichlet();
        ads.setAdListener(new IGameworksADShowListener() {
            @Override public void onShowSuccess(String n) { calls.add("onShowSuccess(" + n + ")"); }
            @Override public void onShowFailed(String n, String msg) { calls.add("onShowFailed(" + n + ")"); }
            @Override public void onADClick(String n) { calls.add("onADClick(" + n + ")"); }
            @Override public void onADClose(String n) { calls.add("onADClose(" + n + ")"); }
        });
        ads.setAdRewardListener(new IGameworksADRewardListener() {
            @Override public void onADRewardSuccess(String reward) { calls.add("onADRewardSuccess(" + reward + ")"); }
        });
        ads.setBannerListener(new IGameworksADBannerListener() {
            @Override public void onBannerShow(String n) { calls.add("onBannerShow(" + n + ")"); }
            @Override public void onBannerClose(String n) { calls.add("onBannerClose(" + n + ")"); }
            @Override public void onBannerError(String msg) { calls.add("onBannerError(" + msg + ")"); }
        });
        ads.initComponents(activity);
        // Called before init finishes: the plug-in keeps the listener and replays the preload on
        // init success.
        ads.preloadAd(activity, PRELOAD);
        // The result of this wait is not asserted; each test repeats its own await with an
        // assertion, so a slow setup fails that test with its own message.
        TestHost.await(() -> ads.isVideoAdAvaliable() && ads.isInstAdAvaliable(), 20000);
    }

    @Test
    public void initSuccessThenPreloadLoadsVideoAndInterstitial() throws Exception {
        setUpPlugin();
        // Init success is what lets the stored preload run: both ads load and the host hears of it.
        assertTrue("video available", TestHost.await(() -> ads.isVideoAdAvaliable(), 20000));
        assertTrue("interstitial available", TestHost.await(() -> ads.isInstAdAvaliable(), 20000));
        assertTrue(called("onPreloadSuccess(dirichlet)"));
        // Passing calls.toString() as the message prints the whole callback history when the check
        // fails.
        assertFalse(calls.toString(), calledPrefix("onPreloadFailed"));
        assertTrue(ads.isBannerAdAvaliable());
    }

    @Test
    public void videoShowRewardsClosesAndReloads() throws Exception {
        setUpPlugin();
        assertTrue(TestHost.await(() -> ads.isVideoAdAvaliable(), 20000));
        // Cleared only once the video is available, so callbacks left from setup or earlier tests
        // don't count toward this show.
        calls.clear();
        ads.showAd(activity, "video");
        // The close is awaited first because it comes last; by then the show and reward callbacks
        // are expected to be in the list.
        assertTrue(calls.toString(), TestHost.await(() -> called("onADClose(dirichlet)"), 10000));
        assertTrue(calls.toString(), called("onShowSuccess(dirichlet)"));
        assertTrue(calls.toString(), calledPrefix("onADRewardSuccess("));
        assertFalse(calls.toString(), calledPrefix("onShowFailed"));
        // The close starts the next load, so a new video becomes available.
        assertTrue(TestHost.await(() -> ads.isVideoAdAvaliable(), 20000));
    }

    @Test
    public void interstitialShowClosesAndReloads() throws Exception {
        setUpPlugin();
        assertTrue(TestHost.await(() -> ads.isInstAdAvaliable(), 20000));
        calls.clear();
        ads.showAd(activity, "inst");
        assertTrue(calls.toString(), TestHost.await(() -> called("onADClose(dirichlet)"), 10000));
        assertTrue(calls.toString(), called("onShowSuccess(dirichlet)"));
        assertFalse(calls.toString(), calledPrefix("onShowFailed"));
        assertTrue(TestHost.await(() -> ads.isInstAdAvaliable(), 20000));
    }

    @Test
    public void bannerShowHideAndRemoveOnDestroy() throws Exception {
        setUpPlugin();
        ViewGroup root = activity.findViewById(android.R.id.content);
        // The banner container is added as a new child of the content root, so the child count
        // before the show is the baseline.
        int before = root.getChildCount();
        calls.clear();
        ads.showAd(activity, "banner");
        // Waiting for either show or error ends the wait early on failure; the next assertion then
        // tells which one came.
        assertTrue(calls.toString(), TestHost.await(() -> calledPrefix("onBannerShow") || calledPrefix("onBannerError"), 10000));
        assertTrue(calls.toString(), called("onBannerShow(dirichlet)"));
        assertEquals(before + 1, root.getChildCount());
        View container = root.getChildAt(root.getChildCount() - 1);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertTrue("banner content in the container", ((ViewGroup) container).getChildCount() > 0);

        ads.hideBanner(activity);
        // Idling the main looper runs any work the hide posted to the UI thread before the
        // visibility is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, container.getVisibility());

        ads.onActivityDestroy(activity);
        ShadowLooper.idleMainLooper();
        // Destroy takes the banner off the root and drops both loaded ads; a new preload refills.
        assertEquals(before, root.getChildCount());
        assertFalse(ads.isVideoAdAvaliable() || ads.isInstAdAvaliable());
        // A fresh preload after destroy shows the plug-in still loads, and leaves both ads loaded
        // for any test that runs afterwards on the shared plug-in.
        ads.preloadAd(activity, PRELOAD);
        assertTrue(TestHost.await(() -> ads.isVideoAdAvaliable() && ads.isInstAdAvaliable(), 20000));
    }
}
