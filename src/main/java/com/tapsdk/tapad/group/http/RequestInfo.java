/*
 * One ad load request as seen by its loaders and fill reports: media, space, request and group
 * ids, the code bits tried (ids and network types in code bit order), the ad type and the
 * experiment context. requestTime is taken when the info is built. Used as a WeakHashMap key by
 * DirichletEventHelper, so equality is identity.
 */
package com.tapsdk.tapad.group.http;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.AdType;
import com.tapsdk.tapad.group.config.SiriusDecisionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The list fields are public and final, but they hold the very lists given to the Builder. A
 * caller that changes those lists after build changes this info too.
 */
public class RequestInfo {
    public final long mediaId;
    public final String adnDid;
    public final long spaceId;
    public final String requestId;
    public final String groupId;
    public final long requestTime;
    public final List<String> codeIdList;
    public final List<AdNetworkType> typeList;
    public final AdType adType;
    private final SiriusDecisionContext siriusDecisionContext;

    private RequestInfo(Builder builder) {
        mediaId = builder.mediaId;
        adnDid = builder.adnDid;
        spaceId = builder.spaceId;
        requestId = builder.requestId;
        groupId = builder.groupId;
        // The time comes from the clock when build() runs, not from the Builder. Two builds from
        // one Builder therefore give two infos with different times.
        requestTime = System.currentTimeMillis();
        codeIdList = builder.codeIdList;
        typeList = builder.typeList;
        adType = builder.adType;
        // A missing context is replaced by SiriusDecisionContext.empty(), so
        // getSiriusDecisionContext and addSiriusTelemetryFields never work on null.
        siriusDecisionContext = builder.siriusDecisionContext == null
                ? SiriusDecisionContext.empty() : builder.siriusDecisionContext;
    }

    public long getMediaId() {
        return mediaId;
    }

    public long getSpaceId() {
        return spaceId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getGroupId() {
        return groupId;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public SiriusDecisionContext getSiriusDecisionContext() {
        return siriusDecisionContext;
    }

    /**
     * Adds the experiment fields of the request's origin context, as DirichletEvent does.
     */
    public void addSiriusTelemetryFields(Map<String, Object> targetMap) {
        // The fields are written into targetMap in place. sendRequestFillEvent in TrackingManager
        // fills its map this way and then reports that map.
        siriusDecisionContext.addOriginTelemetryFields(targetMap);
    }

    /**
     * The defaults are empty strings for the text ids, 0 for the numeric ids, fresh empty lists,
     * and null for adType and the context. Setters store null as given, so withRequestId(null)
     * replaces the empty default with null.
     */
    public static class Builder {
        private long mediaId;
        private String adnDid = "";
        private long spaceId;
        private String requestId = "";
        private String groupId = "";
        private List<String> codeIdList = new ArrayList<>();
        private List<AdNetworkType> typeList = new ArrayList<>();
        private AdType adType;
        private SiriusDecisionContext siriusDecisionContext;

        public Builder withMediaId(long mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder withAdnDid(String adnDid) {
            this.adnDid = adnDid;
            return this;
        }

        public Builder withSpaceId(long spaceId) {
            this.spaceId = spaceId;
            return this;
        }

        public Builder withRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder withGroupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        /**
         * The list is kept by reference. Nothing here checks that codeIdList and typeList have the
         * same length.
         */
        public Builder withCodeIdList(List<String> codeIdList) {
            this.codeIdList = codeIdList;
            return this;
        }

        public Builder withTypeList(List<AdNetworkType> typeList) {
            this.typeList = typeList;
            return this;
        }

        public Builder withAdType(AdType adType) {
            this.adType = adType;
            return this;
        }

        public Builder withSiriusDecisionContext(SiriusDecisionContext siriusDecisionContext) {
            this.siriusDecisionContext = siriusDecisionContext;
            return this;
        }

        /**
         * Each call creates a new instance. Because equality is identity, two infos built from
         * equal values are two separate WeakHashMap keys.
         */
        public RequestInfo build() {
            return new RequestInfo(this);
        }
    }
}
