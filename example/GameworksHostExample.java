/*
 * Starts the Dirichlet plug-in the way the Gameworks host does, under Robolectric (the Android host
 * here) and against the ad-server stand-in, and prints each host listener callback with its
 * arguments. Run from the project root:
 *   mvn -q -B test -Dtest=GameworksHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
import android.app.Activity;
import android.app.Application;

import com.brineria.gameworks_adsdk.gwadsdk_dirichlet.GWADSDK_dirichlet;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADBannerListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADPreloadListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADRewardListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADShowListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.adserver.AdServer;

/**
 * Runs one whole host session as a single Robolectric test. It starts the local ad server and
 * points the SDK's config, event and API host properties at it, along with the plug-in's per-space
 * settings. Listeners record every callback into calls. The test then preloads, shows video,
 * interstitial and banner in turn, and hides the banner. The calls list is shared by the listener
 * callbacks and the await conditions, and it is cleared before each show. The server is stopped in
 * finally even when a step throws.
 */
@RunWith(RobolectricTestRunner.class)
public class GameworksHostExample {
    // The media and its ad spaces as stubs/adserver/data.json lists them.
    static final String APP_ID =
            "1000,example,7f3a9c2e5b8d41f6a0c3e7b2d9f4a8c1e4b7d2a9f6c3018b5e2d7a4c9f1b6e3d";
    static final String VIDEO_SPACE = "2001";
    static final String INST_SPACE = "2002";
    static final String BANNER_SPACE = "2003";

    /**
     * Copy-on-write, so a callback that adds an entry from another thread cannot break the
     * iteration in called() on the test thread.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * Every listener routes through here, so a close on placement p is stored as "onADClose(" + p
     * + ")", which called() matches by prefix.
     */
    void print(String call) {
        calls.add(call);
        System.out.println("host <- " + call);
    }

    /** Runs the main looper until done is true or timeoutMs has passed. */
    static boolean await(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // The deadline is on the wall clock; with timeoutMs 20000 the loop gives up after about 20
        // s even if done never turns true.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Robolectric's main looper does not run by itself, so idling it here runs posted
            // main-thread work such as listener callbacks; the 20 ms sleep gives background
            // threads time between checks.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One last idle drains work posted during the final sleep, and the condition is read again
        // so a late success still returns true.
        ShadowLooper.idleMainLooper();
        return done.getAsBoolean();
    }

    /**
     * Only the prefix is compared, so called("onADClose") is true for a close on any placement.
     */
    boolean called(String prefix) {
        for (String c : calls) {
            if (c.startsWith(prefix)) return true;
        }
        return false;
    }

    @Test
    public void main() throws Exception {
        // Started before the try, so finally only ever stops a server whose start succeeded.
        AdServer server = new AdServer(0);
        server.start();
        try {
            // Set before any SDK class is touched: ApiEndpoints, for one, copies tapad.api.base
            // into a static final field when its class loads, so a later setProperty would have no
            // effect.
            System.setProperty("tapad.config.host", server.baseUrl());
            System.setProperty("tapad.event.host", server.baseUrl());
            System.setProperty("tapad.api.base", server.baseUrl());
            // The host's settings for the plug-in (see BaseGameworksAdTemplate).
            String plugin = GWADSDK_dirichlet.ADSRV_MARK;
            // Keys have the form "gameworks.<ADSRV_MARK>.<setting>" and must be set before the
            // plug-in object is constructed below.
            System.setProperty("gameworks." + plugin + ".appid", APP_ID);
            System.setProperty("gameworks." + plugin + ".videoSceneID", VIDEO_SPACE);
            System.setProperty("gameworks." + plugin + ".instSceneID", INST_SPACE);
            System.setProperty("gameworks." + plugin + ".bannerSceneID", BANNER_SPACE);

            Application app = RuntimeEnvironment.getApplication();
            // setup() takes the activity through create, start and resume, so it is a foreground
            // activity when ads are shown on it.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            System.out.println("host: application " + app + ", activity " + activity);

            GWADSDK_dirichlet ads = new GWADSDK_dirichlet();
            ads.setAdListener(new IGameworksADShowListener() {
                @Override public void onShowSuccess(String p) { print("onShowSuccess(" + p + ")"); }
                @Override public void onShowFailed(String p, String msg) { print("onShowFailed(" + p + ", " + msg + ")"); }
                @Override public void onADClick(String p) { print("onADClick(" + p + ")"); }
                @Override public void onADClose(String p) { print("onADClose(" + p + ")"); }
            });
            ads.setAdRewardListener(new IGameworksADRewardListener() {
                @Override public void onADRewardSuccess(String reward) { print("onADRewardSuccess(" + reward + ")"); }
            });
            ads.setBannerListener(new IGameworksADBannerListener() {
                @Override public void onBannerShow(String p) { print("onBannerShow(" + p + ")"); }
                @Override public void onBannerClose(String p) { print("onBannerClose(" + p + ")"); }
                @Override public void onBannerError(String msg) { print("onBannerError(" + msg + ")"); }
            });
            IGameworksADPreloadListener preload = new IGameworksADPreloadListener() {
                @Override public void onPreloadSuccess(String p) { print("onPreloadSuccess(" + p + ")"); }
                @Override public void onPreloadFailed(String p, String msg) { print("onPreloadFailed(" + p + ", " + msg + ")"); }
            };

            // initComponents comes before preloadAd, and the wait lets preloading finish before
            // any show is attempted.
            ads.initComponents(activity);
            ads.preloadAd(activity, preload);
            // Only video and interstitial are waited for; banner availability is printed but does
            // not end the wait.
            await(() -> ads.isVideoAdAvaliable() && ads.isInstAdAvaliable(), 20000);
            System.out.println("host: video " + ads.isVideoAdAvaliable() + ", inst " + ads.isInstAdAvaliable()
                    + ", banner " + ads.isBannerAdAvaliable());

            // Cleared so the wait below cannot be satisfied by callbacks recorded during preload.
            calls.clear();
            ads.showAd(activity, "video");
            // A show ends with a close or a failure; a reward callback may be recorded in between
            // but does not end the wait.
            await(() -> called("onADClose") || called("onShowFailed"), 10000);

            // Cleared so the close from the video show does not satisfy the interstitial wait.
            calls.clear();
            ads.showAd(activity, "inst");
            await(() -> called("onADClose") || called("onShowFailed"), 10000);

            calls.clear();
            ads.showAd(activity, "banner");
            // The banner stays up until hideBanner, so the wait ends on show or error rather than
            // on close.
            await(() -> called("onBannerShow") || called("onBannerError"), 10000);
            ads.hideBanner(activity);
            // Idles once so main-thread work posted by hideBanner runs before the message is
            // printed.
            ShadowLooper.idleMainLooper();
            System.out.println("host: banner hidden");
        } finally {
            server.stop();
        }
    }
}
