/*
 * One ad code ("code bit") of a space: a network's own ad unit with its price, bidding type and
 * timeout, plus the media config of its network and the space it belongs to. Built by ConfigHelper
 * from the server's AdCodeBitConfig message; a loader is made for each one on every request.
 */
package com.tapsdk.tapad.group.config;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.AdType;
import com.tapsdk.tapad.group.BiddingType;

/**
 * Immutable: every field is final, set once from a Builder, and the private constructor leaves
 * build() as the only way to make one.
 */
public class AdCodeBitConfig {
    /**
     * Defaults to "" in the Builder, so it is null only if withNetworkSpaceId(null) was called.
     */
    private final String networkSpaceId;
    /** The network's list price. */
    private final long price;
    private final BiddingType biddingType;
    private final int level;
    /** Milliseconds a loader waits for the network; 0 means no limit. */
    private final long timeout;
    private final AdNetworkType adNetworkType;
    /**
     * afterRebatePrice is not derived from price and rebate here; the Builder takes each on its
     * own, so the caller must keep them consistent.
     */
    private final int rebate;
    private final int insertStyle;
    /**
     * Several codes of the same network can share one MediaConfig; nothing here copies it.
     */
    private final MediaConfig mediaConfig;
    private final AdType adType;
    /**
     * Points back to the owning space, so a code's space settings such as rtbTimeout can be read
     * without a separate lookup.
     */
    private final AdSpaceConfig spaceConfig;
    private final boolean isAllowCached;
    /** The price after the rebate, which the mediation compares and ranks by. */
    private final long afterRebatePrice;
    /**
     * May be null if withAdUIConfig was never called; callers must check before reading shake
     * settings.
     */
    private final AdUIConfig adUIConfig;
    private final int screenType;
    /** The ad type of the request that stored this config (UNKOWN for preloaded configs). */
    private final AdType adSpaceType;
    private final boolean boxItemFlag;
    private final String extraStr;

    /**
     * Values are read from the Builder only here, so changing the Builder afterwards does not
     * touch this config.
     */
    private AdCodeBitConfig(Builder b) {
        networkSpaceId = b.networkSpaceId;
        price = b.price;
        biddingType = b.biddingType;
        level = b.level;
        timeout = b.timeout;
        adNetworkType = b.adNetworkType;
        rebate = b.rebate;
        insertStyle = b.insertStyle;
        mediaConfig = b.mediaConfig;
        adType = b.adType;
        spaceConfig = b.spaceConfig;
        isAllowCached = b.isAllowCached;
        afterRebatePrice = b.afterRebatePrice;
        adUIConfig = b.adUIConfig;
        screenType = b.screenType;
        adSpaceType = b.adSpaceType;
        boxItemFlag = b.boxItemFlag;
        extraStr = b.extraStr;
    }

    public String getNetworkSpaceId() {
        return networkSpaceId;
    }

    public long getPrice() {
        return price;
    }

    public BiddingType getBiddingType() {
        return biddingType;
    }

    public long getTimeout() {
        return timeout;
    }

    public AdNetworkType getAdNetworkType() {
        return adNetworkType;
    }

    public int getRebate() {
        return rebate;
    }

    public MediaConfig getMediaConfig() {
        return mediaConfig;
    }

    public AdType getAdType() {
        return adType;
    }

    public AdSpaceConfig getSpaceConfig() {
        return spaceConfig;
    }

    public long getAfterRebatePrice() {
        return afterRebatePrice;
    }

    public AdUIConfig getAdUIConfig() {
        return adUIConfig;
    }

    /**
     * Mutable and not synchronized, so use one Builder per thread. Unset fields stay at Java
     * defaults: numbers 0, booleans false, enums and objects null. The exceptions are the two
     * strings, which start as "". Each build() snapshots the current values, so one Builder can
     * produce several configs with small changes between them.
     */
    public static class Builder {
        private String networkSpaceId = "";
        private long price;
        private BiddingType biddingType;
        private int level;
        /**
         * Left at 0 when withTimeout is never called, which the field's rule reads as no limit.
         */
        private long timeout;
        private AdNetworkType adNetworkType;
        private int rebate;
        private int insertStyle;
        private MediaConfig mediaConfig;
        private AdType adType;
        private AdSpaceConfig spaceConfig;
        private boolean isAllowCached;
        private long afterRebatePrice;
        private AdUIConfig adUIConfig;
        private int screenType;
        /**
         * Null unless set; a caller that stores preloaded configs sets it to UNKOWN explicitly
         * rather than relying on this default.
         */
        private AdType adSpaceType;
        private boolean boxItemFlag;
        /**
         * Starts as "" rather than null, so a config built without withExtraStr still yields an
         * empty string.
         */
        private String extraStr = "";

        public Builder withNetworkSpaceId(String networkSpaceId) {
            this.networkSpaceId = networkSpaceId;
            return this;
        }

        public Builder withPrice(long price) {
            this.price = price;
            return this;
        }

        public Builder withBiddingType(BiddingType biddingType) {
            this.biddingType = biddingType;
            return this;
        }

        public Builder withLevel(int level) {
            this.level = level;
            return this;
        }

        public Builder withTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder withAdNetworkType(AdNetworkType adNetworkType) {
            this.adNetworkType = adNetworkType;
            return this;
        }

        public Builder withRebate(int rebate) {
            this.rebate = rebate;
            return this;
        }

        public Builder withInsertStyle(int insertStyle) {
            this.insertStyle = insertStyle;
            return this;
        }

        public Builder withMediaConfig(MediaConfig mediaConfig) {
            this.mediaConfig = mediaConfig;
            return this;
        }

        public Builder withAdType(AdType adType) {
            this.adType = adType;
            return this;
        }

        public Builder withSpaceConfig(AdSpaceConfig spaceConfig) {
            this.spaceConfig = spaceConfig;
            return this;
        }

        public Builder withIsAllowCached(boolean isAllowCached) {
            this.isAllowCached = isAllowCached;
            return this;
        }

        public Builder withAfterRebatePrice(long afterRebatePrice) {
            this.afterRebatePrice = afterRebatePrice;
            return this;
        }

        public Builder withAdUIConfig(AdUIConfig adUIConfig) {
            this.adUIConfig = adUIConfig;
            return this;
        }

        public Builder withScreenType(int screenType) {
            this.screenType = screenType;
            return this;
        }

        public Builder withAdSpaceType(AdType adSpaceType) {
            this.adSpaceType = adSpaceType;
            return this;
        }

        public Builder withBoxItemFlag(boolean boxItemFlag) {
            this.boxItemFlag = boxItemFlag;
            return this;
        }

        public Builder withExtraStr(String extraStr) {
            this.extraStr = extraStr;
            return this;
        }

        /**
         * Returns a new instance on every call; it does not validate that a network type, ad type
         * or media config was supplied.
         */
        public AdCodeBitConfig build() {
            return new AdCodeBitConfig(this);
        }
    }
}
