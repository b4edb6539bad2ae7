/*
 * Collects the SDK's status events and sends them as JSON batches to the status-event endpoint
 * of the event host (or of the telemetry servers the media config names). The media config also
 * switches sending on or off, limits it to a list of event names and sets the batch size. Events
 * are enriched with the decision context of their ad request (kept here by request id) or with
 * the device decisions when no request context was added.
 */
package com.tapsdk.tapad.group.tracking;

import android.content.Context;

import com.tapsdk.tapad.UrlConfig;
import com.tapsdk.tapad.group.config.SiriusDecisionContext;
import com.tapsdk.tapad.group.config.SiriusDecisionRegistry;
import com.tapsdk.tapad.group.http.RequestInfo;
import com.tapsdk.tapad.group.utils.DirichletADLogger;
import com.tapsdk.tapad.group.utils.GUIDHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TrackingManager {
  static final String STATUS_EVENT_PATH = "/dirichlet-event/tapad/sdk_status_events";
  /** Unsent events beyond this are dropped, oldest first, while the server is unreachable. */
  private static final int MAX_PENDING = 500;
  private static final long FLUSH_INTERVAL_SECONDS = 5;

  private static volatile TrackingManager instance;

  private final String sessionId = UUID.randomUUID().toString();
  private final SiriusDecisionRegistry requestDecisions = new SiriusDecisionRegistry();
  private volatile SiriusDecisionContext deviceDecisions = SiriusDecisionContext.empty();

  private final List<JSONObject> pending = new ArrayList<>();
  private volatile boolean statusOpen = true;
  private volatile int batchCount = 1;
  private volatile Set<String> allowedEvents = Collections.emptySet();
  private volatile List<String> serverUrls = Collections.emptyList();
  private volatile String serverUrl;
  private volatile String appKey = "";
  private boolean started;
  /** At most one flush waits on the sender thread at a time. */
  private final AtomicBoolean flushQueued = new AtomicBoolean(false);

  private final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "dirichlet_tracking");
    t.setDaemon(true);
    return t;
  });
  private final OkHttpClient client = new OkHttpClient.Builder()
      .connectTimeout(10, TimeUnit.SECONDS)
      .readTimeout(10, TimeUnit.SECONDS)
      .build();

  public static TrackingManager getInstance() {
    if (instance == null) {
      synchronized (TrackingManager.class) {
        if (instance == null) {
          instance = new TrackingManager();
        }
      }
    }
    return instance;
  }

  /**
   * serverUrl is the base URL events go to (null: the event host); appKey is sent with every
   * batch when given. Starts the periodic flush of events that do not fill a batch.
   */
  public synchronized void init(Context context, String serverUrl, String appKey) {
    this.serverUrl = serverUrl;
    this.appKey = appKey == null ? "" : appKey;
    if (!started) {
      started = true;
      sender.scheduleWithFixedDelay(this::flushNow, FLUSH_INTERVAL_SECONDS, FLUSH_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }
  }

  public String getSessionId() {
    return sessionId;
  }

  public void reportStatusEvent(SdkStatusEvent event, Map<String, ?> params) {
    if (!statusOpen || event == null) {
      return;
    }
    Set<String> allowed = allowedEvents;
    if (!allowed.isEmpty() && !allowed.contains(event.getName())) {
      return;
    }
    Map<String, Object> fields = params == null ? new HashMap<>() : new HashMap<>(params);
    // Maps that carry their request's context say so with a marker; the others get the context
    // registered for their request id, or the device decisions.
    if (!SiriusDecisionContext.consumeOriginContextMarker(fields)) {
      Object requestId = fields.get("ad_request_id");
      SiriusDecisionContext ctx = requestId == null ? null : requestDecisions.find(String.valueOf(requestId));
      (ctx != null ? ctx : deviceDecisions).addTelemetryFields(fields);
    }
    try {
      JSONObject jsonParams = new JSONObject();
      for (Map.Entry<String, Object> e : fields.entrySet()) {
        Object v = e.getValue();
        jsonParams.put(e.getKey(), v == null || v instanceof Number || v instanceof Boolean ? v : String.valueOf(v));
      }
      JSONObject json = new JSONObject();
      json.put("event", event.getName());
      json.put("timestamp", System.currentTimeMillis());
      json.put("params", jsonParams);
      DirichletADLogger.d("status event " + json);
      boolean full;
      synchronized (pending) {
        pending.add(json);
        while (pending.size() > MAX_PENDING) {
          pending.remove(0);
        }
        full = pending.size() >= batchCount;
      }
      if (full && flushQueued.compareAndSet(false, true)) {
        sender.execute(this::flushNow);
      }
    } catch (Exception e) {
      DirichletADLogger.e("status event dropped: " + e);
    }
  }

  /** Sends whatever is queued, on the sender thread. */
  public void flush() {
    sender.execute(this::flushNow);
  }

  private void flushNow() {
    flushQueued.set(false);
    List<JSONObject> batch;
    synchronized (pending) {
      if (pending.isEmpty() || !statusOpen) {
        return;
      }
      batch = new ArrayList<>(pending);
      pending.clear();
    }
    List<String> targets = new ArrayList<>(serverUrls);
    if (targets.isEmpty()) {
      targets.add(serverUrl != null && !serverUrl.isEmpty() ? serverUrl : UrlConfig.EVENT_HOST);
    }
    boolean sent = false;
    try {
      JSONObject body = new JSONObject();
      body.put("session_id", sessionId);
      body.put("guid", GUIDHelper.INSTANCE.getGUID());
      body.put("app_key", appKey);
      body.put("events", new JSONArray(batch));
      RequestBody requestBody = RequestBody.create(body.toString(), MediaType.get("application/json; charset=utf-8"));
      for (String base : targets) {
        Request request = new Request.Builder().url(UrlConfig.joinPath(base, STATUS_EVENT_PATH)).post(requestBody).build();
        try (Response response = client.newCall(request).execute()) {
          sent |= response.isSuccessful();
        } catch (Exception e) {
          DirichletADLogger.e("status events not sent to " + base + ": " + e);
        }
      }
    } catch (Exception e) {
      DirichletADLogger.e("status events not sent: " + e);
    }
    if (!sent) {
      // Kept for the next flush, in front of what arrived meanwhile.
      synchronized (pending) {
        pending.addAll(0, batch);
        while (pending.size() > MAX_PENDING) {
          pending.remove(0);
        }
      }
    }
  }

  public void registerSiriusDecisions(String requestId, SiriusDecisionContext context) {
    requestDecisions.register(requestId, context);
  }

  public void registerSiriusDeviceDecisions(SiriusDecisionContext context) {
    if (context != null && context.isValid()) {
      deviceDecisions = context;
    }
  }

  public SiriusDecisionContext snapshotSiriusDeviceDecisions() {
    return deviceDecisions;
  }

  public void reportExperimentOutcome(String outcome, Map<String, Object> fields) {
    Map<String, Object> map = fields == null ? new HashMap<>() : new HashMap<>(fields);
    map.put("outcome", outcome);
    reportStatusEvent(SdkStatusEvent.DIRICHLET_EXPERIMENT_OUTCOME, map);
  }

  /** Tracking's own record of a request's fill report. */
  public void sendRequestFillEvent(RequestInfo requestInfo, int requestNum) {
    Map<String, Object> map = new HashMap<>();
    map.put("ad_request_id", requestInfo.getRequestId());
    map.put("ad_space_id", requestInfo.getSpaceId());
    map.put("ad_group_id", requestInfo.getGroupId());
    map.put("media_id", requestInfo.getMediaId());
    map.put("count", requestNum);
    requestInfo.addSiriusTelemetryFields(map);
    reportStatusEvent(SdkStatusEvent.DIRICHLET_REQUEST_FILL, map);
  }

  /** Base URLs of the telemetry servers; an empty list goes back to the event host. */
  public void updateTelemetryServerUrls(List<String> urls) {
    List<String> list = new ArrayList<>();
    if (urls != null) {
      for (String url : urls) {
        if (url != null && url.startsWith("http")) {
          list.add(url);
        }
      }
    }
    serverUrls = Collections.unmodifiableList(list);
  }

  /** Names of the events to send; an empty list sends all. */
  public void updateTelemetryCountlyEvents(List<String> events) {
    allowedEvents = events == null ? Collections.emptySet() : Collections.unmodifiableSet(new HashSet<>(events));
  }

  public void updateSdkStatusOpen(boolean open) {
    statusOpen = open;
    if (!open) {
      synchronized (pending) {
        pending.clear();
      }
    }
  }

  /** Events per batch; below 1 counts as 1. */
  public void updateCountlyCount(int count) {
    batchCount = Math.max(1, count);
  }
}
