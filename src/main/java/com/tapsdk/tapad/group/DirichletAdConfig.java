/*
 * The app's settings for DirichletSdk.init: media id, name and key (the key must have at least
 * 64 characters, its halves are the request encryption keys), debug logging and the privacy
 * controller. Built with Builder; without a controller the default one is used.
 */
package com.tapsdk.tapad.group;

public class DirichletAdConfig {
    public final long mMediaId;
    public final String mMediaName;
    public final String mMediaKey;
    public final boolean mIsDebug;
    public final DirichletAdCustomController mCustomController;
    public final String mTapClientId;
    /**
     * Extra data of the app passed on to the networks' media configs.
     */
    public final String data;
    public final boolean shakeEnabled;

    private DirichletAdConfig(Builder builder) {
        mMediaId = builder.mediaId;
        mMediaName = builder.mediaName;
        mMediaKey = builder.mediaKey;
        mIsDebug = builder.isDebug;
        mCustomController = builder.customController == null ? new DirichletAdCustomController() : builder.customController;
        mTapClientId = "";
        data = "";
        shakeEnabled = true;
    }

    public static class Builder {
        private long mediaId;
        private String mediaName = "";
        private String mediaKey = "";
        private boolean isDebug;
        private DirichletAdCustomController customController;

        public Builder withMediaId(long mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder withMediaName(String mediaName) {
            this.mediaName = mediaName;
            return this;
        }

        public Builder withMediaKey(String mediaKey) {
            this.mediaKey = mediaKey;
            return this;
        }

        public Builder enableDebug(boolean isDebug) {
            this.isDebug = isDebug;
            return this;
        }

        public Builder withCustomController(DirichletAdCustomController customController) {
            this.customController = customController;
            return this;
        }

        public DirichletAdConfig build() {
            return new DirichletAdConfig(this);
        }
    }
}
