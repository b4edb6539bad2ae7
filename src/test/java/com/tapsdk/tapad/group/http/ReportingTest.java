/*
 * The config round trip and the event and fill reports against the ad-server stand-in: the
 * encrypted media and space configs drive a load, and the reports reach the server, are retried
 * on a non-2xx answer, and end in a failure status event once the retries run out.
 */
package com.tapsdk.tapad.group.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.entities.DirichletSdk;
import com.tapsdk.tapad.group.tracking.TrackingManager;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import stubs.adserver.AdServer;
import testsupport.TestHost;

@RunWith(RobolectricTestRunner.class)
public class ReportingTest {
    private static AdServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = TestHost.startServer();
            assertEquals("ok", TestHost.initSdk(TestHost.config(TestHost.MEDIA_KEY)));
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Loads a reward video of the space; returns the ad, or "code:message" on error. */
    private Object loadReward(long spaceId) throws InterruptedException {
        return TestHost.loadReward(DirichletAdManager.get().createAdNative(activity),
                new DirichletAdRequest.Builder().withSpaceId(spaceId).build());
    }

    private long fillsOf(long spaceId) {
        return server.fills().stream().filter(f -> f.getSpaceId() == spaceId).count();
    }

    /** Flushes the status events until one named event matching the check has reached the server. */
    private JSONObject awaitStatusEvent(String name, Predicate<JSONObject> params)
            throws InterruptedException {
        AtomicReference<JSONObject> found = new AtomicReference<>();
        TestHost.await(() -> {
            for (JSONObject e : server.statusEvents()) {
                if (name.equals(e.optString("event")) && params.test(e.optJSONObject("params"))) {
                    found.set(e.optJSONObject("params"));
                    return true;
                }
            }
            TrackingManager.getInstance().flush();
            return false;
        }, 20000);
        return found.get();
    }

    /** Types of the events that reached the server for the track id, in arrival order. */
    private List<String> eventsOf(String trackId) {
        List<String> types = new ArrayList<>();
        for (DirichletSdk.SdkEventsRequest e : server.events()) {
            if (trackId.equals(e.getTrackId())) {
                types.add(e.getEventType().name());
            }
        }
        return types;
    }

    @Test
    public void reportsAreRetriedAndTheirFailureIsReported() throws Exception {
        // Two 500s on the fill report: the third attempt gets through.
        long fillsBefore = fillsOf(2001);
        server.failNext(AdServer.FILL_PATH, 2);
        Object first = loadReward(2001);
        assertTrue("load of 2001: " + first, first instanceof DirichletRewardVideoAd);
        assertTrue("fill report not retried", TestHost.await(() -> fillsOf(2001) == fillsBefore + 1, 10000));
        DirichletSdk.SdkFillRequest fill = server.fills().get(server.fills().size() - 1);
        assertEquals(TestHost.MEDIA_ID, fill.getMediaId());
        // Each filled ad's win or loss event reaches the server (so none is left in flight).
        for (DirichletSdk.FillMessage m : fill.getFillListList()) {
            if (!m.getTrackId().isEmpty()) {
                assertTrue("no win/loss event for " + m.getCodeSpaceId(),
                        TestHost.await(() -> !eventsOf(m.getTrackId()).isEmpty(), 10000));
            }
        }
        // Two 500s on the show's event reports: each is retried, and all of them get through.
        DirichletRewardVideoAd shown = (DirichletRewardVideoAd) first;
        server.failNext(AdServer.EVENTS_PATH, 2);
        shown.showRewardVideoAd(activity);
        assertTrue("show events not retried: " + eventsOf(shown.getTrackId()), TestHost.await(() ->
                eventsOf(shown.getTrackId()).containsAll(Arrays.asList(
                        "EventType_show", "EventType_reward", "EventType_close")), 10000));

        // Three 500s: all three attempts fail, and the failure goes out as a status event.
        server.failNext(AdServer.FILL_PATH, 3);
        Object second = loadReward(2001);
        assertTrue("load of 2001: " + second, second instanceof DirichletRewardVideoAd);
        JSONObject fillFail = awaitStatusEvent("dirichlet_fill_event_report_fail",
                p -> p.optLong("ad_space_id") == 2001);
        assertNotNull("no fill report failure event", fillFail);
        assertEquals(500, fillFail.optInt("error_code"));
        assertEquals("a fourth attempt was made", fillsBefore + 1, fillsOf(2001));

        // Event reports that keep failing end in their own failure event, with the ad's track id.
        DirichletRewardVideoAd ad = (DirichletRewardVideoAd) second;
        server.failNext(AdServer.EVENTS_PATH, 1000);
        try {
            ad.showRewardVideoAd(activity);
            JSONObject eventFail = awaitStatusEvent("dirichlet_ad_event_report_fail",
                    p -> ad.getTrackId().equals(p.optString("ad_track_id")));
            assertNotNull("no event report failure event", eventFail);
            assertEquals(500, eventFail.optInt("error_code"));
            assertFalse(eventsOf(ad.getTrackId()).contains("EventType_show"));
        } finally {
            server.failNext(AdServer.EVENTS_PATH, 0);
        }
    }
}
