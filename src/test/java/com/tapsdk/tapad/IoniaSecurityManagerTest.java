package com.tapsdk.tapad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.MotionEvent;

import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.adserver.AdServer;
import stubs.adserver.IoniaHandlers;
import testsupport.TestHost;

@RunWith(RobolectricTestRunner.class)
public class IoniaSecurityManagerTest {
    private static AdServer server;
    private static IoniaHandlers ionia;

    /** Starts the SDK once per class; the TapADN adapter's init starts the security bootstrap. */
    private static void start() throws Exception {
        if (server != null) {
            return;
        }
        server = TestHost.startServer();
        ionia = IoniaHandlers.install(server);
        assertEquals("ok", TestHost.initSdk(TestHost.config(TestHost.MEDIA_KEY)));
        IoniaSecurityManager m = IoniaSecurityManager.INSTANCE;
        assertTrue("bootstrap finished", TestHost.await(() -> m.moduleReady && !m.initializing, 20000));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static TapAdConfig tapConfig() {
        return new TapAdConfig(TestHost.MEDIA_ID, TestHost.MEDIA_KEY, null, null, null, null, null,
                new DirichletAdCustomController());
    }

    private static byte[] eventDigest(WasmModule module) {
        return module.callSecurityExecSync(25, new byte[0]);
    }

    private static void drain(IoniaSecurityManager m) throws Exception {
        m.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    private static int count(List<JSONObject> list, int phase, String eid) {
        int n = 0;
        for (JSONObject o : list) {
            if (o.optInt("phase") == phase && eid.equals(o.optString("eid"))) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void startResolvesEidThenReusesStoredEidAndReportsEvents() throws Exception {
        start();
        IoniaSecurityManager m = IoniaSecurityManager.INSTANCE;
        // First start: the eid comes from the resolve request and is stored.
        assertEquals(1, ionia.resolves().size());
        String eid = ionia.resolves().get(0).getString("eid");
        assertEquals(eid, m.eid);
        assertEquals(eid, app().getSharedPreferences("ionia_security", Context.MODE_PRIVATE).getString("eid", ""));
        assertEquals(String.valueOf(TestHost.MEDIA_ID), ionia.resolves().get(0).getString("media_id"));
        // ... and a phase-1 device token was fetched for it.
        assertEquals(1, count(ionia.enrichments(), 1, eid));

        // Init again on a started manager only refreshes the flags: no new bootstrap is claimed.
        m.init(app(), tapConfig());
        assertFalse(m.initializing);

        // Second start (a fresh manager): the eid is read from the preferences, no resolve is sent.
        IoniaSecurityManager second = new IoniaSecurityManager();
        second.init(app(), tapConfig());
        assertTrue(TestHost.await(() -> second.moduleReady && !second.initializing, 20000));
        assertEquals(eid, second.eid);
        assertEquals(1, ionia.resolves().size());
        assertTrue(TestHost.await(() -> count(ionia.enrichments(), 1, eid) == 2, 10000));

        // A TapADN reward load reports the ad's req_uuid (request id, "-", track id): it reaches the
        // enrich endpoint as phase 2 with it as extjson, then frees its slot.
        int reports = ionia.reports().size();
        Object ad = TestHost.loadReward(DirichletAdManager.get().createAdNative(
                Robolectric.buildActivity(Activity.class).setup().get()),
                new DirichletAdRequest.Builder().withSpaceId(2007L).build());
        assertTrue("load failed: " + ad, ad instanceof DirichletRewardVideoAd);
        assertTrue(TestHost.await(() -> ionia.reports().size() == reports + 1, 10000));
        JSONObject report = ionia.reports().get(reports);
        assertEquals(eid, report.getString("eid"));
        String trackId = ((DirichletRewardVideoAd) ad).getInnerAd().getAdnTrackId();
        assertTrue(report.getString("extjson"), report.getString("extjson").endsWith("-" + trackId));
        assertTrue(TestHost.await(() -> m.pendingCount == 0, 10000));
    }

    @Test
    public void eventReportsStopAtTenPendingAndFailedOnesFreeTheirSlots() throws Exception {
        start();
        IoniaConfig c = IoniaSecurityManager.INSTANCE.config;
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger arrived = new AtomicInteger();
        String slowPath = "/test/slow-enrich";
        server.register(slowPath, ex -> {
            ex.getRequestBody().readAllBytes();
            arrived.incrementAndGet();
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ex.sendResponseHeaders(503, -1);
        });
        IoniaConfig.Builder b = new IoniaConfig.Builder();
        b.mediaId = c.mediaId;
        b.sdkVersion = c.sdkVersion;
        b.buildId = c.buildId;
        b.baseUrl = c.baseUrl;
        b.enrichPath = slowPath;
        b.moduleName = c.moduleName;
        b.identityEnabled = true;
        b.enrichEnabled = true;
        b.attributionFlags = c.attributionFlags;
        IoniaSecurityManager m = new IoniaSecurityManager();
        m.config = new IoniaConfig(b);
        m.eid = IoniaSecurityManager.INSTANCE.eid;

        for (int i = 0; i < 11; i++) {
            m.reportEventAsync("{\"n\":" + i + "}");
        }
        assertEquals(10, m.pendingCount);
        assertTrue(TestHost.await(() -> arrived.get() == 10, 10000));
        release.countDown();
        // Each failed report tried twice and gave its slot back; the refused eleventh was never sent.
        assertTrue(TestHost.await(() -> m.pendingCount == 0, 15000));
        assertEquals(20, arrived.get());
    }

    @Test
    public void callsBeforeBootstrapReturnEarly() throws Exception {
        start();
        WasmModule module = DirichletRuntime.getInstance().getModule("security");
        byte[] digest = eventDigest(module);
        IoniaSecurityManager m = new IoniaSecurityManager();
        // Identity switched off: init starts nothing.
        TapAdConfig off = tapConfig();
        off.ioniaIdentityEnabled = false;
        m.init(app(), off);
        assertFalse(m.initializing);
        assertNull(m.config);

        // No config or module yet: show, close, touch and flag updates never reach the module ...
        m.showAsync("{\"a\":1}");
        m.closeAsync("{\"a\":1}");
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0);
        m.sendMotionEventAsync(down);
        m.updateAttributionFlags(7L);
        drain(m);
        assertArrayEquals(digest, eventDigest(module));
        // ... a stored token is not applied ...
        m.applyEncodedToken("AQID");
        assertNull(m.lastToken);
        assertEquals(0, m.acceptedTokenCount);
        // ... and event reports take no slot: without config, without eid, or with empty extjson.
        m.reportEventAsync("{\"a\":1}");
        m.config = IoniaSecurityManager.INSTANCE.config;
        m.reportEventAsync("{\"a\":1}");
        m.eid = IoniaSecurityManager.INSTANCE.eid;
        m.reportEventAsync("");
        assertEquals(0, m.pendingCount);

        // The started manager's show does reach the module.
        IoniaSecurityManager.INSTANCE.showAsync("{\"a\":1}");
        drain(IoniaSecurityManager.INSTANCE);
        assertFalse(Arrays.equals(digest, eventDigest(module)));
    }
}
