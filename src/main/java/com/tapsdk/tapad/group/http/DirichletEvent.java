/*
 * Carries one ad event (request, fill or other event types), with its ids, prices, offsets and
 * timestamps, from where it happens to where DirichletEventHelper reports it. Instances come only
 * from Builder.build, which copies each builder field into a new event. The fields are
 * package-private, and DirichletEventHelper.updateFillWinEvent changes isWin and the prices of an
 * event already built. getFieldsMap flattens an event into a HashMap keyed by snake_case names,
 * and the Sirius decision context adds its own telemetry keys to that map. The context's origin
 * fields are added only by addSiriusTelemetryFields, and only when the builder was given a
 * context.
 */
package com.tapsdk.tapad.group.http;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.config.SiriusDecisionContext;
import com.tapsdk.tapad.group.entities.DirichletSdk;

import java.util.HashMap;
import java.util.Map;

public class DirichletEvent {
    long spaceId;

    AdNetworkType networkType;

    long mediaId;

    String networkSpaceId;

    /**
     * DirichletEventHelper.reportUnFillEvent builds events with this set to false, for a code bit
     * that returned no fill.
     */
    boolean isFill;

    long price;

    /**
     * There is no builder setter for this field, for secondPrice or for isWin, so they stay 0 or
     * false until updateFillWinEvent copies them from the ad with the same track id.
     */
    long firstPrice;

    long secondPrice;

    /**
     * This is set by withLuaPrice, then overwritten by updateFillWinEvent with the ad's getBp
     * value; reportEvent sends it as the win price.
     */
    long luaPrice;

    DirichletSdk.EventType eventType;

    String groupId;

    /**
     * sendRequestFillEvent uses this as each fill message's offset, while reportEvent sends
     * winOffset as its offset, so the two are not interchangeable.
     */
    int requestOffset;

    int winOffset;

    long requestTime;

    /**
     * reportEvent sends this, not requestTime, as the request time; getFieldsMap writes both
     * values under separate keys.
     */
    long startRequestTime;

    long eventTime;

    long fillTime;

    int rebate;

    String requestId;

    String trackId;

    /**
     * This defaults to an empty string, as extraInfo does, so getFieldsMap includes both keys
     * unless the builder explicitly set them to null.
     */
    String adnTrackId = "";

    String extraInfo = "";

    boolean isWin = false;

    long minaId;

    /**
     * This is true only when the builder's withSiriusDecisionContext was called, even if the call
     * passed null.
     */
    private boolean siriusOriginContextBound;

    /**
     * This is never null, because the builder replaces a null argument with the empty context;
     * getFieldsMap calls into it without a check.
     */
    private SiriusDecisionContext siriusDecisionContext = SiriusDecisionContext.empty();

    /**
     * Unlike getFieldsMap, this adds the origin fields, and only for events built with an explicit
     * context; reportEvent uses it to enrich its status-event map.
     */
    public void addSiriusTelemetryFields(Map<String, Object> targetMap) {
        if (siriusOriginContextBound) {
            siriusDecisionContext.addOriginTelemetryFields(targetMap);
        }
    }

    public String getAdnTrackId() {
        return adnTrackId;
    }

    public long getEventTime() {
        return eventTime;
    }

    public DirichletSdk.EventType getEventType() {
        return eventType;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    /**
     * String fields that are null are left out of the map, while every primitive field is always
     * written, with 0 or false when it was never set.
     */
    public Map<String, Object> getFieldsMap() {
        Map<String, Object> ret = new HashMap<>();
        if (requestId != null) {
            ret.put("request_id", requestId);
        }
        if (trackId != null) {
            ret.put("track_id", trackId);
        }
        if (groupId != null) {
            ret.put("group_id", groupId);
        }
        if (networkSpaceId != null) {
            ret.put("network_space_id", networkSpaceId);
        }
        if (adnTrackId != null) {
            ret.put("adn_track_id", adnTrackId);
        }
        if (extraInfo != null) {
            ret.put("extra_info", extraInfo);
        }
        // The context writes its keys first, so any key it shares with the fixed puts below ends
        // up holding the event's own value, because HashMap.put replaces it.
        siriusDecisionContext.addTelemetryFields(ret);
        ret.put("media_id", mediaId);
        ret.put("space_id", spaceId);
        ret.put("price", price);
        ret.put("rebate", rebate);
        ret.put("request_offset", requestOffset);
        ret.put("win_offset", winOffset);
        ret.put("event_time", eventTime);
        ret.put("request_time", requestTime);
        ret.put("start_request_time", startRequestTime);
        ret.put("fill_time", fillTime);
        ret.put("is_fill", isFill);
        ret.put("is_win", isWin);
        ret.put("first_price", firstPrice);
        ret.put("second_price", secondPrice);
        ret.put("lua_price", luaPrice);
        ret.put("mina_id", minaId);
        // Here a missing type just drops the key, but reportEvent calls name() on the type, so an
        // event passed there must have one.
        if (eventType != null) {
            ret.put("event_type", eventType.name());
        }
        if (networkType != null) {
            // network_type is written as getValue(), not as the enum name used for event_type.
            ret.put("network_type", networkType.getValue());
        }

        return ret;
    }

    public long getFillTime() {
        return fillTime;
    }

    public long getFirstPrice() {
        return firstPrice;
    }

    public String getGroupId() {
        return groupId;
    }

    public long getLuaPrice() {
        return luaPrice;
    }

    public long getMediaId() {
        return mediaId;
    }

    public long getMinaId() {
        return minaId;
    }

    public String getNetworkSpaceId() {
        return networkSpaceId;
    }

    public AdNetworkType getNetworkType() {
        return networkType;
    }

    public long getPrice() {
        return price;
    }

    public int getRebate() {
        return rebate;
    }

    public String getRequestId() {
        return requestId;
    }

    public int getRequestOffset() {
        return requestOffset;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public long getSecondPrice() {
        return secondPrice;
    }

    public SiriusDecisionContext getSiriusDecisionContext() {
        return siriusDecisionContext;
    }

    public long getSpaceId() {
        return spaceId;
    }

    public long getStartRequestTime() {
        return startRequestTime;
    }

    public String getTrackId() {
        return trackId;
    }

    public int getWinOffset() {
        return winOffset;
    }

    public boolean isFill() {
        return isFill;
    }

    public boolean isWin() {
        return isWin;
    }

    /**
     * The constructor is private, so Builder is the only way to create an event.
     */
    private DirichletEvent() {
    }

    /**
     * Defaults match the event's own defaults: an empty string for adnTrackId and extraInfo, the
     * empty context, and zero or null for everything else.
     */
    public static final class Builder {

        private long spaceId;

        private AdNetworkType networkType;

        private long mediaId;

        private String networkSpaceId;

        private boolean isFill;

        private long price;

        private DirichletSdk.EventType eventType;

        private String groupId;

        private int requestOffset;

        private int winOffset;

        private long eventTime;

        private long fillTime;
        private long requestTime;

        private long startRequestTime;
        private String trackId;
        private String requestId;

        private int rebate;

        private String adnTrackId = "";

        private String extraInfo = "";

        private long minaId;

        private long luaPrice;

        private boolean siriusOriginContextBound;

        private SiriusDecisionContext siriusDecisionContext = SiriusDecisionContext.empty();

        public Builder() {
        }

        /**
         * A builder can be reused; each call creates a new event holding the values the builder
         * has at that moment. The context is shared by reference, not copied.
         */
        public DirichletEvent build() {
            DirichletEvent dirichletEvent = new DirichletEvent();
            dirichletEvent.spaceId = this.spaceId;
            dirichletEvent.networkType = this.networkType;
            dirichletEvent.mediaId = this.mediaId;
            dirichletEvent.networkSpaceId = this.networkSpaceId;
            dirichletEvent.isFill = this.isFill;
            dirichletEvent.eventType = this.eventType;
            dirichletEvent.groupId = this.groupId;
            dirichletEvent.requestOffset = this.requestOffset;
            dirichletEvent.price = this.price;
            dirichletEvent.fillTime = this.fillTime;
            dirichletEvent.winOffset = this.winOffset;
            dirichletEvent.eventTime = this.eventTime;
            dirichletEvent.requestTime = this.requestTime;
            dirichletEvent.rebate = rebate;
            dirichletEvent.requestId = requestId;
            dirichletEvent.trackId = trackId;
            dirichletEvent.startRequestTime = this.startRequestTime;
            dirichletEvent.adnTrackId = this.adnTrackId;
            dirichletEvent.extraInfo = this.extraInfo;
            dirichletEvent.minaId = this.minaId;
            dirichletEvent.luaPrice = this.luaPrice;
            dirichletEvent.siriusDecisionContext = this.siriusDecisionContext;
            dirichletEvent.siriusOriginContextBound = this.siriusOriginContextBound;
            return dirichletEvent;
        }

        public Builder withAdnTrackId(String adnTrackId) {
            this.adnTrackId = adnTrackId;
            return this;
        }

        public Builder withEventTime(long eventTime) {
            this.eventTime = eventTime;
            return this;
        }

        public Builder withEventType(DirichletSdk.EventType eventType) {
            this.eventType = eventType;
            return this;
        }

        public Builder withExtraInfo(String extraInfo) {
            this.extraInfo = extraInfo;
            return this;
        }

        public Builder withFillTime(long fillTime) {
            this.fillTime = fillTime;
            return this;
        }

        public Builder withGroupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public Builder withIsFill(boolean isFill) {
            this.isFill = isFill;
            return this;
        }

        public Builder withLuaPrice(long luaPrice) {
            this.luaPrice = luaPrice;
            return this;
        }

        public Builder withMediaId(long mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder withMinaId(long minaId) {
            this.minaId = minaId;
            return this;
        }

        public Builder withNetworkSpaceId(String networkSpaceId) {
            this.networkSpaceId = networkSpaceId;
            return this;
        }

        public Builder withNetworkType(AdNetworkType adNetworkType) {
            this.networkType = adNetworkType;
            return this;
        }

        public Builder withPrice(long price) {
            this.price = price;
            return this;
        }

        public Builder withRebate(int rebate) {
            this.rebate = rebate;
            return this;
        }

        public Builder withRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder withRequestOffset(int requestOffset) {
            this.requestOffset = requestOffset;
            return this;
        }

        public Builder withRequestTime(long requestTime) {
            this.requestTime = requestTime;
            return this;
        }

        /**
         * Passing null still marks the context as bound, so addSiriusTelemetryFields then asks the
         * empty context for origin fields.
         */
        public Builder withSiriusDecisionContext(SiriusDecisionContext siriusDecisionContext) {
            this.siriusDecisionContext = siriusDecisionContext == null
                    ? SiriusDecisionContext.empty()
                    : siriusDecisionContext;
            this.siriusOriginContextBound = true;
            return this;
        }

        public Builder withSpaceId(long spaceId) {
            this.spaceId = spaceId;
            return this;
        }

        /**
         * reportEvent sends this as the request time, while withRequestTime feeds only
         * getFieldsMap and the request_time key.
         */
        public Builder withStartRequestTime(long startRequestTime) {
            this.startRequestTime = startRequestTime;
            return this;
        }

        public Builder withTrackId(String trackId) {
            this.trackId = trackId;
            return this;
        }

        /**
         * reportEvent sends this as its offset; fill messages use the request offset instead.
         */
        public Builder withWinOffset(int winOffset) {
            this.winOffset = winOffset;
            return this;
        }
    }
}
