/*
 * Reports ad events to the backend and gathers per-request fill results into one batch. During a
 * request, callers record each requested (network space id, network type) pair with
 * reportRequestFlag, and each fill or no-fill event with reportFillEvent or reportUnFillEvent.
 * After bidding, updateFillWinEvent copies win flags and prices onto the matching events.
 * sendRequestFillEvent then builds one fill request, with messages in the order the pairs were
 * flagged. Both maps are WeakHashMaps keyed by RequestInfo, so entries disappear once no other
 * code holds that RequestInfo; sending does not remove them. All the methods that read or change
 * the maps are synchronized on the instance.
 */
package com.tapsdk.tapad.group.http;

import android.util.Pair;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.ads.ABDirichletAd;
import com.tapsdk.tapad.group.ads.DirichletAd;
import com.tapsdk.tapad.group.config.AdCodeBitConfig;
import com.tapsdk.tapad.group.config.DirichletSdkImpl;
import com.tapsdk.tapad.group.entities.DirichletSdk;
import com.tapsdk.tapad.group.http.infos.DeviceInfo;
import com.tapsdk.tapad.group.tracking.SdkStatusEvent;
import com.tapsdk.tapad.group.tracking.TrackingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class DirichletEventHelper {

    /**
     * The field must be volatile so that double-checked locking in getInstance never lets another
     * thread see a partly built instance.
     */
    private static volatile DirichletEventHelper instance;

    /**
     * Maps each request to every fill and no-fill event recorded for it, in the order they were
     * added, duplicates included.
     */
    WeakHashMap<RequestInfo, List<DirichletEvent>> fillMap;

    /**
     * The pairs recorded per request decide which fill events get sent and in what order.
     */
    WeakHashMap<RequestInfo, List<Pair<String, AdNetworkType>>> requestFlag;

    public static DirichletEventHelper getInstance() {
        if (instance == null) {
            synchronized (DirichletEventHelper.class) {
                if (instance == null)
                    instance = new DirichletEventHelper();
            }
        }
        return instance;
    }

    /**
     * This constructor is public, so new DirichletEventHelper() creates its own empty maps,
     * separate from the singleton's, and events recorded there never reach getInstance().
     */
    public DirichletEventHelper() {
        fillMap = new WeakHashMap<>();
        requestFlag = new WeakHashMap<>();
    }

    /**
     * A null track id or group id becomes an empty string, and networkType must be non-null
     * because transferToPb is called on it. Each call takes a fresh DeviceInfo snapshot.
     */
    private DirichletSdk.SdkEventsRequest.Builder makeCommonEventBuilder(DirichletEvent event) {

        DirichletSdk.SdkEventsRequest.Builder requestBuilder = DirichletSdk.SdkEventsRequest.newBuilder();
        requestBuilder.setEventType(event.eventType)
                .setTrackId(event.trackId == null ? "" : event.trackId)
                .setEventTime(event.eventTime)
                .setMediaId(event.mediaId)
                .setSpaceId(event.spaceId)
                .setOffset(event.winOffset)
                .setAdCodeSpaceId(event.networkSpaceId)
                .setNetworkType(event.networkType.transferToPb())
                .setRebate(event.rebate)
                .setPrice(event.price)
                .setRequestTime(event.startRequestTime)
                .setAdnTrackId(event.adnTrackId)
                .setWinPrice(event.luaPrice)
                .setMinaId(event.minaId)
                .setExtraInfo(event.extraInfo)
                // 补全字段
                .setGroupId(event.groupId == null ? "" : event.groupId)
                .setAdnDevice(DeviceInfo.newInstance().toAdnDeviceProto());

        return requestBuilder;
    }

    /**
     * First it sends an in-app status event, then the network report. The event type must be
     * non-null, because name() is called on it.
     */
    public synchronized void reportEvent(DirichletEvent event) {

        // 发送端内事件
        HashMap<String, Object> statusEventParams = new HashMap<>();
        statusEventParams.put("event_type", event.getEventType().name());
        statusEventParams.put("ad_track_id", event.getTrackId());
        statusEventParams.put("request_id", event.getRequestId());
        event.addSiriusTelemetryFields(statusEventParams);
        TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_EVENT_REPORT, statusEventParams);

        // 添加deviceInfo
        DirichletSdk.SdkEventsRequest.Builder requestBuilder = makeCommonEventBuilder(event);
        // Each call passes a new counter, so concurrent reports never share one.
        DirichletSdkImpl.getInstance().configHelper.request.makeReportEventRequest(requestBuilder, new AtomicInteger(3));
    }

    /**
     * Events are only appended, so reporting the same event twice makes it appear twice in the
     * fill request.
     */
    public synchronized void reportFillEvent(RequestInfo fillInfo, DirichletEvent event) {

        if (!fillMap.containsKey(fillInfo)) {
            fillMap.put(fillInfo, new ArrayList<>());
        }
        Objects.requireNonNull(fillMap.get(fillInfo)).add(event);
    }

    /**
     * If a pair is flagged twice, sendRequestFillEvent emits each matching event twice. For
     * example, flags [(A,X),(A,X)] with one event for (A,X) yield two messages.
     */
    public synchronized void reportRequestFlag(RequestInfo requestInfo, String networkSpaceId, AdNetworkType adNetworkType) {

        if (!requestFlag.containsKey(requestInfo)) {
            requestFlag.put(requestInfo, new ArrayList<>());
        }
        Objects.requireNonNull(requestFlag.get(requestInfo)).add(new Pair<>(networkSpaceId, adNetworkType));
    }

    /**
     * Builds a no-fill event from the code bit config and stores it like reportFillEvent does.
     */
    public synchronized void reportUnFillEvent(RequestInfo fillInfo, AdCodeBitConfig config, long fillTime, int offset) {
        DirichletEvent dirichletEvent = new DirichletEvent.Builder()
                .withRequestId(fillInfo.requestId)
                .withTrackId("")
                .withRequestTime(fillInfo.requestTime)
                .withRequestOffset(offset)
                .withGroupId(fillInfo.groupId)
                .withMediaId(fillInfo.mediaId)
                .withSpaceId(fillInfo.spaceId)
                .withNetworkSpaceId(config.getNetworkSpaceId())
                .withEventType(DirichletSdk.EventType.EventType_fill)
                .withIsFill(false)
                .withPrice(config.getPrice())
                .withFillTime(fillTime)
                .withNetworkType(config.getAdNetworkType())
                .withRebate(config.getRebate())
                .withSiriusDecisionContext(fillInfo.getSiriusDecisionContext())
                .build();
        if (!fillMap.containsKey(fillInfo)) {
            fillMap.put(fillInfo, new ArrayList<>());
        }
        Objects.requireNonNull(fillMap.get(fillInfo)).add(dirichletEvent);
    }

    /**
     * The method returns silently when there is no fillInfo or no flagged pair. Events whose pair
     * was never flagged are never sent.
     */
    public synchronized void sendRequestFillEvent(DirichletAdRequest request, RequestInfo fillInfo, int requestNum, long minaId) {
        if (null == fillInfo) {
            return;
        }

        if (!requestFlag.containsKey(fillInfo)) {
            return;
        }

        List<Pair<String, AdNetworkType>> flags = requestFlag.get(fillInfo);
        if (null == flags || flags.isEmpty()) {
            return;
        }

        DirichletSdk.SdkFillRequest.Builder requestBuilder = DirichletSdk.SdkFillRequest.newBuilder();
        requestBuilder.setRequestId(fillInfo.getRequestId())
                .setRequestTime(fillInfo.getRequestTime())
                .setGroupId(fillInfo.getGroupId())
                .setMediaId(fillInfo.getMediaId())
                .setAdnDevice(DeviceInfo.newInstance().toAdnDeviceProto())
                .setSpaceId(fillInfo.getSpaceId());

        List<DirichletEvent> fillEvents = new ArrayList<>();
        if (fillMap.containsKey(fillInfo)) {
            fillEvents.addAll(fillMap.get(fillInfo));
        }

        List<DirichletSdk.FillMessage> fillMessages = new ArrayList<>();
        for (Pair<String, AdNetworkType> pair : flags) {
            String networkSpaceId = pair.first;
            AdNetworkType adNetworkType = pair.second;
            // Pairs with the unknown network type are skipped, along with any events recorded for
            // them.
            if (adNetworkType == AdNetworkType.AD_UNKOWN) {
                continue;
            }
            // 找到同一个集和
            List<DirichletEvent> curEvents = new ArrayList<>();
            for (DirichletEvent event : fillEvents) {
                // Each stored event must have a non-null network space id, or equals throws here.
                if (event.networkSpaceId.equals(networkSpaceId) && event.networkType == adNetworkType) {
                    curEvents.add(event);
                }
            }

            // 填充proto
            for (DirichletEvent event : curEvents) {
                // Win flags and prices come from updateFillWinEvent, so they are zero unless that
                // ran before this method.
                DirichletSdk.FillMessage message = DirichletSdk.FillMessage.newBuilder()
                        .setCodeSpaceId(event.networkSpaceId)
                        .setNetworkType(event.networkType.transferToPb())
                        .setOffset(event.requestOffset)
                        .setPrice(event.price)
                        .setFillTime(event.fillTime)
                        .setTrackId(event.trackId)
                        .setRebate(event.rebate)
                        .setAdnTrackId(event.adnTrackId)
                        .setIsWin(event.isWin ? 1 : 0)
                        .setFirstPrice(event.firstPrice)
                        .setSecondPrice(event.secondPrice)
                        .setLuaPrice(event.luaPrice)
                        .build();
                fillMessages.add(message);
            }
        }

        requestBuilder.addAllFillList(fillMessages);

        requestBuilder.setAdNum(requestNum);
        requestBuilder.setMinaId(minaId);
        // 添加: mediaGlobalSettings和query
        String jsonExtrasInfo = "";
        // Any exception in this block, including a null request, is swallowed, and the report
        // still goes out with empty extras.
        try {
            JSONObject object = new JSONObject();
            object.put("media_global_settings", DirichletSdkImpl.getInstance().getMediaGlobalSettingsJson());
            object.put("query", request.query);
            jsonExtrasInfo = object.toString();
        } catch (Exception ignored) {
        }
        requestBuilder.setExtraInfo(jsonExtrasInfo);

        DirichletSdkImpl.getInstance().configHelper.request.makeReportFillRequest(requestBuilder, new AtomicInteger(3));

        // The tracking manager gets its own copy of the fill notice after the backend request has
        // been handed off.
        TrackingManager.getInstance().sendRequestFillEvent(fillInfo, requestNum);
    }

    /**
     * Every stored event whose track id equals the ad's is updated, not just the first one.
     * ad.getTrackId() must be non-null.
     */
    public synchronized <T extends DirichletAd<T, B>, B extends ABDirichletAd<T, B>> void updateFillWinEvent(RequestInfo fillInfo, T ad) {
        if (!fillMap.containsKey(fillInfo)) {
            return;
        }

        List<DirichletEvent> events = fillMap.get(fillInfo);

        if (null == events) {
            return;
        }

        for (DirichletEvent event : events) {
            if (ad.getTrackId().equals(event.trackId)) {
                event.isWin = ad.isWin();
                event.firstPrice = ad.getFp();
                event.secondPrice = ad.getSp();
                event.luaPrice = ad.getBp();
            }
        }


    }

}
