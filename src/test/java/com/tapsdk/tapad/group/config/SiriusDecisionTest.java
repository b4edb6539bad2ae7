/*
 * Experiment tracking: the media config's dynamic params (an experiment string "ewt" plus
 * plain parameters) become the device decisions, status events carry their variant ids (and a
 * load's events those merged with its space config's experiment), parameters are read through the
 * decision context with exposures, and params with a malformed experiment string are refused.
 */
package com.tapsdk.tapad.group.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.entities.SdkCommon;
import com.tapsdk.tapad.group.tracking.TrackingManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.adserver.AdServer;
import testsupport.TestHost;

@RunWith(RobolectricTestRunner.class)
public class SiriusDecisionTest {

    /** Flushes the status events until one tagged with these variant ids has reached the server. */
    private static boolean statusEventWithVids(AdServer server, String vids) throws InterruptedException {
        return TestHost.await(() -> {
            for (JSONObject e : server.statusEvents()) {
                JSONObject params = e.optJSONObject("params");
                if (params != null && vids.equals(params.optString("vids"))) {
                    return true;
                }
            }
            TrackingManager.getInstance().flush();
            return false;
        }, 20000);
    }

    @Test
    public void dynamicParamsBecomeDeviceDecisionsThatTagEventsAndExposeParams() throws Exception {
        AdServer server = TestHost.startServer();
        try {
            assertEquals("ok", TestHost.initSdk(TestHost.config(TestHost.MEDIA_KEY)));
            MediationDynamicParamManager manager = MediationDynamicParamManager.getInstance();
            assertTrue(TestHost.await(() -> manager.getVersion() == 3, 10000));
            SiriusDecisionContext device = manager.getDeviceDecisionContext();
            assertTrue(device.isValid());
            assertEquals("rank_rule", device.getDecisions().get(0).key);

            // Status events carry the variant ids of the device decisions.
            assertTrue(statusEventWithVids(server, "v7"));
            // Space 2001's config answer brings its own experiment (data.json): its load's status
            // events, looked up by request id, carry it merged with the device decisions.
            assertTrue(TestHost.loadReward(DirichletAdManager.get().createAdNative(
                    Robolectric.buildActivity(Activity.class).setup().get()),
                    new DirichletAdRequest.Builder().withSpaceId(2001L).build()) instanceof DirichletRewardVideoAd);
            assertTrue(statusEventWithVids(server, "v7,v9"));

            // A parameter that parses is used and exposed; a missing or unparsable one falls back
            // without an exposure.
            List<String> exposures = new ArrayList<>();
            assertEquals(30, device.consumeInt("banner_refresh", 5, "banner_show",
                    (key, event, vids) -> exposures.add(key + "@" + event + "=" + vids)));
            assertEquals(5, device.consumeInt("missing", 5, "banner_show", (key, event, vids) -> exposures.add(key)));
            assertEquals(7L, device.consumeLong("ewt", 7L, "x", (key, event, vids) -> exposures.add(key)));
            assertEquals("[banner_refresh@banner_show=v7]", exposures.toString());

            // Params whose experiment string is malformed are refused; the held ones stay.
            assertFalse(manager.applySdkParam(SdkCommon.SdkParam.newBuilder().setVersion(4)
                    .putParams("ewt", "{not json").build()));
            assertEquals(3, manager.getVersion());
            assertEquals("30", manager.getAllParams().get("banner_refresh"));
        } finally {
            server.stop();
        }
    }
}
