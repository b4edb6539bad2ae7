/*
 * The TapADN reward video run by the wasm reward module (stubs/wasm/reward_ad.wat) in the
 * Chicory-backed runtime, started through the mediation layer, plus the load rules it rests on.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import stubs.adserver.AdServer;
import testsupport.TestHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives WasmRewardAd both through the mediation layer and directly. The direct paths call loadAd,
 * onRuntimeReady and setupModule against modules from the shared DirichletRuntime singleton.
 * Outcomes are read from Recorder, the calls list and the "WasmRuntime" log tag.
 */
@RunWith(RobolectricTestRunner.class)
public class WasmRewardAdTest {
    /**
     * Mediation space whose code bit is TapADN. Its load goes through the wasm reward module,
     * which prices the bid from its own space id 3001 rather than from 2007.
     */
    static final long TAPADN_REWARD_SPACE = 2007L;

    /**
     * Callbacks append to this list while TestHost.await predicates read it, so it is a
     * thread-safe list rather than a plain ArrayList.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();

    /** Records the load outcome of a WasmRewardAd. */
    class Recorder implements WasmRewardAd.LoadCallback {
        /**
         * Holds either the loaded ad or the failure exception. Null means the load has not
         * answered yet, which is what the awaits poll for.
         */
        final AtomicReference<Object> outcome = new AtomicReference<>();
        /**
         * Set only by onFailed, so it stays false after a success; volatile so the test thread
         * sees the value written by the callback.
         */
        volatile boolean timeout;

        @Override
        public void onLoaded(WasmRewardAd ad) {
            // The test uses assertSame to check that the callback hands back the very instance
            // whose loadAd was called.
            outcome.set(ad);
        }

        @Override
        public void onFailed(Exception error, boolean timeout) {
            // The flag is stored before the outcome, so a reader that sees a non-null outcome also
            // sees the flag.
            this.timeout = timeout;
            outcome.set(error);
        }
    }

    /**
     * Turns each interaction callback into a short tag in calls, so whole sequences can be
     * compared as strings.
     */
    class Listener implements TapRewardVideoAd.RewardAdInteractionListener {
        @Override public void onAdShow(TapRewardVideoAd ad) { calls.add("show"); }
        @Override public void onAdValidShow(TapRewardVideoAd ad) { calls.add("validShow"); }
        @Override public void onAdClose(TapRewardVideoAd ad) { calls.add("close"); }
        @Override public void onVideoComplete(TapRewardVideoAd ad) { calls.add("complete"); }
        @Override public void onVideoError(TapRewardVideoAd ad) { calls.add("error"); }
        @Override public void onRewardVerify(TapRewardVideoAd ad, boolean ok, int amount, String name, int code, String msg) {
            // Encodes ok, amount and name, so a check for "reward:true:5:coin" confirms the reward
            // configured in the request reached the listener unchanged.
            calls.add("reward:" + ok + ":" + amount + ":" + name);
        }
        @Override public void onSkippedVideo(TapRewardVideoAd ad) { calls.add("skip"); }
        @Override public void onAdClick(TapRewardVideoAd ad) { calls.add("click"); }
    }

    static TapAdConfig config(String mediaKey) {
        // Only the media key varies. setupModule calls init_crypto only when this key has at least
        // 64 characters, so the empty key used by most tests skips it.
        return new TapAdConfig(TestHost.MEDIA_ID, mediaKey, null, "", "", "", "", null);
    }

    static AdRequest request() {
        // Space 3001 with a reward of 5 "coin", the values the reward assertions expect back.
        return new AdRequest.Builder().withSpaceId(3001L).withRewardName("coin").withRewardAmount(5).build();
    }

    /**
     * Initialises the runtime and loads one module from the "core" bundle. The latch is released
     * by either callback, so the method returns null on a load error and blocks without limit if
     * neither callback runs.
     */
    static WasmModule loadModule(String path, String name) throws InterruptedException {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        runtime.init(RuntimeEnvironment.getApplication());
        AtomicReference<WasmModule> loaded = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        runtime.loadModuleFromBundle("core", path, name, new com.tapsdk.tapad.internal.runtime.ModuleCallback() {
            @Override public void onLoaded(WasmModule module) { loaded.set(module); latch.countDown(); }
            @Override public void onError(Throwable error) { latch.countDown(); }
        });
        latch.await();
        return loaded.get();
    }

    static boolean logged(String text) {
        // Searches the log lines Robolectric captured under the "WasmRuntime" tag for a substring.
        // Results accumulate across the test unless ShadowLog.clear() runs first.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WasmRuntime")) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void rewardVideoFromTheTapAdnCodeBitLoadsShowsRewardsAndCloses() throws Exception {
        // The ad server and SDK init are started per test here, and the server is stopped in
        // finally even when an assertion fails.
        AdServer server = TestHost.startServer();
        try {
            assertEquals("ok", TestHost.initSdk(TestHost.config(TestHost.MEDIA_KEY)));
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            DirichletAdNative adNative = DirichletAdManager.get().createAdNative(activity);
            DirichletAdRequest request = new DirichletAdRequest.Builder().withSpaceId(TAPADN_REWARD_SPACE).build();
            request.rewardName = "coin";
            request.rewardAmount = 5;
            // Holds the ad or a "code:message" string, so a failed instanceof assertion prints the
            // error code.
            AtomicReference<Object> result = new AtomicReference<>();
            adNative.loadRewardVideoAd(request, new DirichletAdNative.RewardVideoAdListener() {
                @Override public void onError(int code, String message) { result.set(code + ":" + message); }
                @Override public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) { result.set(ad); }
            });
            assertTrue(TestHost.await(() -> result.get() != null, 20000));
            assertTrue("load failed: " + result.get(), result.get() instanceof DirichletRewardVideoAd);
            DirichletRewardVideoAd ad = (DirichletRewardVideoAd) result.get();
            // The module got the media key split in two halves of 32 characters.
            assertTrue(logged("init_crypto 32,32"));
            // The listener is set before showRewardVideoAd, so the first callback, "show", is not
            // missed.
            ad.setRewardAdInteractionListener(new DirichletRewardVideoAd.RewardAdInteractionListener() {
                @Override public void onAdShow() { calls.add("show"); }
                @Override public void onAdClose() { calls.add("close"); }
                @Override public void onAdClick() { calls.add("click"); }
                @Override public void onRewardVerify(boolean ok, int amount, String name, int code, String msg) {
                    calls.add("reward:" + ok + ":" + amount + ":" + name);
                }
            });
            ad.showRewardVideoAd(activity);
            assertTrue(TestHost.await(() -> calls.contains("close"), 10000));
            assertEquals("show", calls.get(0));
            assertTrue(calls.toString(), calls.contains("reward:true:5:coin"));
            // The module's price (100 + space id 3001 mod 900) was the bid, sent back as the win notice.
            assertEquals(401, ad.getInnerAd().getBp());
            assertTrue(TestHost.await(() -> logged("\"win_price\":401"), 5000));
        } finally {
            server.stop();
        }
    }

    @Test
    public void changeAdSwitchesTheWrapperToANewAdThatPlaysForTheSameListener() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The query marker makes the module's playing ad ask for a change.
        AdRequest request = new AdRequest.Builder().withSpaceId(3001L).withRewardName("coin").withRewardAmount(5)
                .withQuery("change_ad").build();
        // Built and loaded directly, outside mediation, with an empty media key so no crypto init
        // runs.
        WasmRewardAd first = new WasmRewardAd(activity, request, config(""));
        Recorder loaded = new Recorder();
        first.loadAd(loaded);
        assertTrue(TestHost.await(() -> loaded.outcome.get() != null, 10000));
        assertSame(first, loaded.outcome.get());
        // The wrapper owns the current ad. After a change it must point to the replacement while
        // keeping the same listener.
        WasmRewardAd.RewardVideoAdWrapper wrapper = new WasmRewardAd.RewardVideoAdWrapper(first);
        wrapper.setRewardAdInteractionListener(new Listener());

        wrapper.showRewardVideoAd(activity);
        assertTrue(TestHost.await(() -> calls.contains("close"), 10000));
        // The old ad closes silently and disposes itself 450 ms after its close event.
        assertTrue(TestHost.await(() -> first.closing, 5000));
        // Advances the main looper clock by the full 450 ms delay so the scheduled dispose runs
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        assertTrue(first.disposed);
        WasmRewardAd second = wrapper.getOwner();
        assertNotNull(second);
        assertTrue(second != first);
        assertTrue(second.adRequest.fromChangeAd);
        assertEquals(1, second.adRequest.changeAdTimes);
        assertTrue(calls.toString(), calls.contains("reward:true:5:coin"));
        // Exactly one "close": the old ad's close never reaches the listener, only the
        // replacement's does.
        assertEquals(1, calls.stream().filter("close"::equals).count());
    }

    @Test
    public void aModuleMissingARequiredExportFailsTheLoad() throws Exception {
        // A real module that lacks the reward exports, loaded under a non-reward name.
        WasmModule security = loadModule("security.wasm", "not_a_reward_module");
        assertNotNull(security);
        WasmRewardAd ad = new WasmRewardAd(RuntimeEnvironment.getApplication(), request(), config(""));
        Recorder recorder = new Recorder();
        // Setting loadCallback and calling onRuntimeReady directly skips loadAd's own module
        // loading. The export check therefore runs against this module.
        ad.loadCallback = recorder;
        ad.onRuntimeReady(DirichletRuntime.getInstance(), security);
        assertTrue(TestHost.await(() -> recorder.outcome.get() != null, 10000));
        Exception error = (Exception) recorder.outcome.get();
        assertTrue(error.getMessage(), error.getMessage().endsWith("not found: ad_load_instance"));
    }

    @Test
    public void loadTimesOutAfter45SecondsAndAFinishedAdFailsAtOnce() throws Exception {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        runtime.init(RuntimeEnvironment.getApplication());
        // Hold the runtime queue so the module never answers.
        CountDownLatch release = new CountDownLatch(1);
        // Occupies the runtime queue with a task that waits on release, so nothing the ad queues
        // can run.
        runtime.runOnRuntimeQueue(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        WasmRewardAd ad = new WasmRewardAd(RuntimeEnvironment.getApplication(), request(), config(""));
        Recorder recorder = new Recorder();
        ad.loadAd(recorder);
        // After 44 000 ms of looper time there is no outcome yet. One more second, 45 000 ms in
        // total, must fire the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(44000));
        assertEquals(null, recorder.outcome.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        AdException timeout = (AdException) recorder.outcome.get();
        assertEquals(102002, timeout.code);
        assertTrue(recorder.timeout);
        // Frees the runtime queue so later work on the shared runtime is not stuck behind the held
        // task.
        release.countDown();

        Recorder again = new Recorder();
        ad.loadAd(again);
        // Checked with no await: loading an ad that already finished fails synchronously, and not
        // as a timeout.
        assertTrue(again.outcome.get() instanceof IllegalStateException);
        assertFalse(again.timeout);
    }

    @Test
    public void initCryptoIsSkippedForAMediaKeyUnder64Characters() throws Exception {
        WasmModule module = loadModule("module.wasm", "reward_ad");
        StringBuilder key = new StringBuilder();
        // Builds 63 characters cycling a to z (26 + 26 + 11), one short of the 64 needed to split
        // the key into two 32-character halves.
        for (int i = 0; i < 63; i++) {
            key.append((char) ('a' + i % 26));
        }
        // Clears earlier log lines so only the setupModule call below can produce an "init_crypto"
        // match.
        ShadowLog.clear();
        new WasmRewardAd(RuntimeEnvironment.getApplication(), request(), config(key.toString())).setupModule(module);
        assertFalse(logged("init_crypto"));
    }
}
