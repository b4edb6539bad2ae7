/*
 * One ad space's settings as the server sent them, built by ConfigHelper from an AdSpaceBitConfig
 * message. Immutable once built; spaceId and version are read directly by ConfigHelper.
 */
package com.tapsdk.tapad.group.config;

/**
 * Fields are public final and also exposed through getters, so either form may be read; the
 * private constructor means build() is the only way to make one.
 */
public class AdSpaceConfig {
    public final long spaceId;
    /** Threads of the waterfall pool. */
    public final int concurrentCount;
    /**
     * False unless withIsPreLoad(true) was called.
     */
    public final boolean isPreLoad;
    /** Sent back with space config requests so the server can tell whether it changed. */
    public final long version;
    /**
     * Defaults to "" in the builder, so it is non-null unless withGroupId(null) was called.
     */
    public final String groupId;
    /** How many ads one request returns. */
    public final int adsCount;
    /**
     * Both timeouts default to 0 when the server leaves them unset; how 0 is treated is up to the
     * code that reads them.
     */
    public final long rtbTimeout;
    public final long waterfallTimeout;
    public final boolean callbackVerify;
    public final boolean isCached;
    public final boolean doubleWindow;
    /**
     * Defaults to "" rather than null, like groupId.
     */
    public final String extraInfo;
    public final long minaId;
    public final int screenOrientation;

    /**
     * Copies each builder value exactly once; later builder calls do not reach an already built
     * config.
     */
    private AdSpaceConfig(AdSpaceConfigBuilder b) {
        spaceId = b.spaceId;
        concurrentCount = b.concurrentCount;
        isPreLoad = b.isPreLoad;
        version = b.version;
        groupId = b.groupId;
        adsCount = b.adsCount;
        rtbTimeout = b.rtbTimeout;
        waterfallTimeout = b.waterfallTimeout;
        callbackVerify = b.callbackVerify;
        isCached = b.isCached;
        doubleWindow = b.doubleWindow;
        extraInfo = b.extraInfo;
        minaId = b.minaId;
        screenOrientation = b.screenOrientation;
    }

    public long getSpaceId() {
        return spaceId;
    }

    public int getConcurrentCount() {
        return concurrentCount;
    }

    public String getGroupId() {
        return groupId;
    }

    public int getAdsCount() {
        return adsCount;
    }

    public long getRtbTimeout() {
        return rtbTimeout;
    }

    public long getWaterfallTimeout() {
        return waterfallTimeout;
    }

    public long getMinaId() {
        return minaId;
    }

    /**
     * Mutable and unsynchronized: long, int and boolean fields start at 0 or false, and groupId
     * and extraInfo start as "". Each with* call overwrites the previous value and returns the
     * same builder for chaining.
     */
    public static class AdSpaceConfigBuilder {
        private long spaceId;
        private int concurrentCount;
        private boolean isPreLoad;
        private long version;
        private String groupId = "";
        private int adsCount;
        private long rtbTimeout;
        private long waterfallTimeout;
        private boolean callbackVerify;
        private boolean isCached;
        private boolean doubleWindow;
        private String extraInfo = "";
        private long minaId;
        private int screenOrientation;

        /**
         * A space built without this keeps spaceId 0, so a space with id 0 and one that was never
         * given an id cannot be told apart.
         */
        public AdSpaceConfigBuilder withSpaceId(long spaceId) {
            this.spaceId = spaceId;
            return this;
        }

        public AdSpaceConfigBuilder withConcurrentCount(int concurrentCount) {
            this.concurrentCount = concurrentCount;
            return this;
        }

        public AdSpaceConfigBuilder withIsPreLoad(boolean isPreLoad) {
            this.isPreLoad = isPreLoad;
            return this;
        }

        /**
         * Left at 0 if never set, which is then sent back to the server as the space's version.
         */
        public AdSpaceConfigBuilder withVersion(long version) {
            this.version = version;
            return this;
        }

        public AdSpaceConfigBuilder withGroupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public AdSpaceConfigBuilder withAdsCount(int adsCount) {
            this.adsCount = adsCount;
            return this;
        }

        public AdSpaceConfigBuilder withRtbTimeout(long rtbTimeout) {
            this.rtbTimeout = rtbTimeout;
            return this;
        }

        public AdSpaceConfigBuilder withWaterfallTimeout(long waterfallTimeout) {
            this.waterfallTimeout = waterfallTimeout;
            return this;
        }

        public AdSpaceConfigBuilder withCallbackVerify(boolean callbackVerify) {
            this.callbackVerify = callbackVerify;
            return this;
        }

        public AdSpaceConfigBuilder withIsCached(boolean isCached) {
            this.isCached = isCached;
            return this;
        }

        public AdSpaceConfigBuilder withDoubleWindow(boolean doubleWindow) {
            this.doubleWindow = doubleWindow;
            return this;
        }

        public AdSpaceConfigBuilder withExtraInfo(String extraInfo) {
            this.extraInfo = extraInfo;
            return this;
        }

        public AdSpaceConfigBuilder withMinaId(long minaId) {
            this.minaId = minaId;
            return this;
        }

        public AdSpaceConfigBuilder withScreenOrientation(int screenOrientation) {
            this.screenOrientation = screenOrientation;
            return this;
        }

        /**
         * Each call creates a new config from the builder's current values, so the builder can be
         * reused for another space.
         */
        public AdSpaceConfig build() {
            return new AdSpaceConfig(this);
        }
    }
}
