/*
 * A TapADN ad request. build() gives every request its own requestId.
 */
package com.tapsdk.tapad;

import java.util.UUID;

/**
 * Holds the parameters of one ad request, and only Builder can create one because the constructor
 * is private. The builder's setters fill mutable fields, and build() copies them into this class's
 * final fields. Each build() also draws a fresh random UUID as requestId, so requests built from
 * the same values still differ in their id.
 */
public final class AdRequest {
    public final long spaceId;
    public final String extra1;
    public final String rewardName;
    public final int rewardAmount;
    public final String userId;
    public final String query;
    public final float expressViewAcceptedWidth;
    public final float expressViewAcceptedHeight;
    public final boolean fromChangeAd;
    public final int changeAdTimes;
    public final long minaId;
    /**
     * Has no builder setter; it is always assigned in the constructor from UUID.randomUUID().
     */
    public final String requestId;

    private AdRequest(Builder b) {
        spaceId = b.spaceId;
        extra1 = b.extra1;
        rewardName = b.rewardName;
        rewardAmount = b.rewardAmount;
        userId = b.userId;
        query = b.query;
        expressViewAcceptedWidth = b.expressViewAcceptedWidth;
        expressViewAcceptedHeight = b.expressViewAcceptedHeight;
        fromChangeAd = b.fromChangeAd;
        changeAdTimes = b.changeAdTimes;
        minaId = b.minaId;
        // Generated per instance, not per builder, so calling build() twice gives two requests
        // with equal fields but different requestIds.
        requestId = UUID.randomUUID().toString();
    }

    public static final class Builder {
        /**
         * Fields left unset keep Java defaults: 0 for the numbers, 0f for the sizes, false for
         * fromChangeAd and null for the strings.
         */
        private long spaceId;
        private String extra1;
        private String rewardName;
        private int rewardAmount;
        private String userId;
        private String query;
        private float expressViewAcceptedWidth;
        private float expressViewAcceptedHeight;
        private boolean fromChangeAd;
        private int changeAdTimes;
        private long minaId;

        /**
         * Each setter returns this so calls chain, e.g. new
         * Builder().withSpaceId(2001).withUserId(u).build().
         */
        public Builder withSpaceId(long spaceId) {
            this.spaceId = spaceId;
            return this;
        }

        public Builder withExtra1(String extra1) {
            this.extra1 = extra1;
            return this;
        }

        public Builder withRewardName(String rewardName) {
            this.rewardName = rewardName;
            return this;
        }

        public Builder withRewardAmount(int rewardAmount) {
            this.rewardAmount = rewardAmount;
            return this;
        }

        public Builder withUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder withQuery(String query) {
            this.query = query;
            return this;
        }

        /**
         * Width and height are always set together; when this is never called, both stay 0f.
         */
        public Builder withExpressViewAcceptedSize(float width, float height) {
            this.expressViewAcceptedWidth = width;
            this.expressViewAcceptedHeight = height;
            return this;
        }

        public Builder withFromChangeAd(boolean fromChangeAd) {
            this.fromChangeAd = fromChangeAd;
            return this;
        }

        public Builder withChangeAdTimes(int changeAdTimes) {
            this.changeAdTimes = changeAdTimes;
            return this;
        }

        public Builder withMinaId(long minaId) {
            this.minaId = minaId;
            return this;
        }

        /**
         * The builder is not reset and can be reused; later setter calls do not change requests
         * already built, since the constructor copies each field.
         */
        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
