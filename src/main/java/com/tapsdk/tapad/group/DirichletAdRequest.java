/*
 * One ad request of the app: the space to load, and what the networks get with it (user id,
 * reward name and amount, extra string, query, accepted express view size in dp). slideInternal
 * is the refresh interval of auto-shown banners in seconds; 0 means no refresh.
 */
package com.tapsdk.tapad.group;

public class DirichletAdRequest {
    public long spaceId;
    public long minaId;
    public int slideInternal;
    public float expressViewAcceptedWidth;
    public float expressViewAcceptedHeight;
    public String userId;
    public String rewardName;
    public int rewardAmount;
    public String extra1;
    public String query;

    public static class Builder {
        private long spaceId;
        private int slideInternal;

        public Builder withSpaceId(long spaceId) {
            this.spaceId = spaceId;
            return this;
        }

        public Builder withSlideInternal(int slideInternal) {
            this.slideInternal = slideInternal;
            return this;
        }

        public DirichletAdRequest build() {
            DirichletAdRequest request = new DirichletAdRequest();
            request.spaceId = spaceId;
            request.slideInternal = slideInternal;
            return request;
        }
    }
}
