/*
 * The plug-in with a bad appid from the host: a malformed appid never reaches the SDK, and a short
 * media key makes the SDK init fail. Either way the host sees the failure only in its log, no
 * preload callback and no ad, and a show request answered with onShowFailed. A media id unknown to
 * the ad server still gets its init answered.
 */
package com.brineria.gameworks_adsdk.gwadsdk_dirichlet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADPreloadListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADShowListener;
import com.brineria.gameworks_adsdk.utils.GLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.adserver.AdServer;
import testsupport.TestHost;

@RunWith(RobolectricTestRunner.class)
public class GameworksPluginInitFailTest {
    boolean logged(String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GLog.TAG)) {
            if (item.msg.contains(part)) return true;
        }
        return false;
    }

    /**
     * Sets the host's appid, then initComponents + preloadAd as the host calls them; the host
     * callbacks of this plug-in instance go to calls.
     */
    GWADSDK_dirichlet startPlugin(Activity activity, String appId, List<String> calls) {
        String p = GWADSDK_dirichlet.ADSRV_MARK;
        System.setProperty("gameworks." + p + ".appid", appId);
        System.setProperty("gameworks." + p + ".videoSceneID", "2001");
        System.setProperty("gameworks." + p + ".instSceneID", "2002");
        GWADSDK_dirichlet ads = new GWADSDK_dirichlet();
        ads.setAdListener(new IGameworksADShowListener() {
            @Override public void onShowSuccess(String n) { calls.add("onShowSuccess"); }
            @Override public void onShowFailed(String n, String msg) { calls.add("onShowFailed"); }
            @Override public void onADClick(String n) { calls.add("onADClick"); }
            @Override public void onADClose(String n) { calls.add("onADClose"); }
        });
        ads.initComponents(activity);
        ads.preloadAd(activity, new IGameworksADPreloadListener() {
            @Override public void onPreloadSuccess(String n) { calls.add("onPreloadSuccess"); }
            @Override public void onPreloadFailed(String n, String msg) { calls.add("onPreloadFailed"); }
        });
        return ads;
    }

    @Test
    public void badAppidLeavesPluginUninitialised() throws Exception {
        AdServer server = TestHost.startServer();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

            // Fewer than three parts: rejected before any SDK init.
            List<String> calls = new CopyOnWriteArrayList<>();
            GWADSDK_dirichlet garbage = startPlugin(activity, "garbage", calls);
            assertTrue(logged("Invalid appId format"));
            assertFalse(TestHost.await(() -> !calls.isEmpty(), 2000));
            assertFalse(garbage.isVideoAdAvaliable() || garbage.isInstAdAvaliable());
            garbage.showAd(activity, "video");
            assertTrue(calls.toString(), calls.contains("onShowFailed"));

            // Well-formed but a media key under 64 characters: the SDK init fails.
            // (A fresh list: the show above also starts a load whose later failure reports go to
            // the first instance's listeners.)
            List<String> shortCalls = new CopyOnWriteArrayList<>();
            GWADSDK_dirichlet shortKey = startPlugin(activity, TestHost.MEDIA_ID + ",example,short", shortCalls);
            assertTrue(TestHost.await(() -> logged("init failed"), 10000));
            assertFalse(logged("initialized successfully"));
            assertFalse(TestHost.await(() -> !shortCalls.isEmpty(), 2000));
            assertFalse(shortKey.isVideoAdAvaliable() || shortKey.isInstAdAvaliable());
            shortKey.showAd(activity, "inst");
            assertTrue(shortCalls.toString(), shortCalls.contains("onShowFailed"));

            // A media id the ad server doesn't know (404): the init is still answered, with
            // success since the TapADN init started beside the request succeeded.
            startPlugin(activity, "4242,example," + TestHost.MEDIA_KEY, new CopyOnWriteArrayList<>());
            assertTrue(TestHost.await(() -> logged("initialized successfully"), 15000));
        } finally {
            server.stop();
        }
    }
}
