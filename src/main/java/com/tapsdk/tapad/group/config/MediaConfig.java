/*
 * One ad network's media-level settings: its own media id and options from the server's media
 * config, the app's privacy flags from DirichletAdConfig, and a copy of the media global settings.
 * ConfigHelper builds one per network and hands it to the network's ManagerHolder.init by
 * reflection, and to putMediaGlobalSettings when a setting changes.
 */
package com.tapsdk.tapad.group.config;

import com.tapsdk.tapad.MediaGlobalSettings;
import com.tapsdk.tapad.group.AdNetworkType;

import java.util.Collections;
import java.util.Map;

/**
 * Apart from mediaGlobalSettings, every field is final and set once from a MediaConfigBuilder
 * through the private constructor. The privacy and capability booleans default to false, so any
 * capability not turned on through the builder stays off.
 */
public class MediaConfig {
    /** The network's own media (app) id; for AD_TAP the mediation media id. */
    private final String mediaId;
    private final String mediaName;
    /**
     * Null if withType was never called; nothing in this class checks it.
     */
    private final AdNetworkType type;
    /**
     * Defaults to "", like the other strings, unless a with* call passes null.
     */
    private final String mediaKey;
    /** Extra app data passed on from DirichletAdConfig.data. */
    private final String baseData;
    private final String channel;
    private final int theme;
    /**
     * 0 when never set.
     */
    private final int directDownloadNetworkType;
    private final boolean isAllowShowNotify;
    /**
     * False unless the builder set it, so a network is treated as single-process by default.
     */
    private final boolean isSupportMultiProcess;
    private final boolean isCanUseRecordAudio;
    private final boolean isSoate;
    private final boolean isPreLoad;
    private final boolean isCanUseLocation;
    private final boolean isDebug;
    /**
     * Defaults to "", so a missing client id reaches the network as an empty string rather than
     * null.
     */
    private final String tapClientId;
    private final boolean isCanUsePhoneState;
    private final boolean isCanUseWifiState;
    private final boolean isCanUseWriteExternal;
    private final boolean isCanGetInstallList;
    private final boolean isCanUseAndroidId;
    /**
     * This media-level switch sits apart from the per-code shake setting in AdUIConfig; each is
     * read by its own caller.
     */
    private final boolean enableShake;
    private final boolean isSdkVersionNoLimited;
    private final boolean isCanUsePhoneMacAddress;
    /**
     * Like the other capability flags, false unless the builder turned it on.
     */
    private final boolean isPersonalServerAd;
    private final boolean isAdxServerAd;
    private final boolean isCanListeningInstall;
    /**
     * Snapshot of the media global settings; replaced by applyMediaGlobalSettings when one changes.
     */
    private volatile Map<String, String> mediaGlobalSettings;

    private MediaConfig(MediaConfigBuilder b) {
        mediaId = b.mediaId;
        mediaName = b.mediaName;
        type = b.type;
        mediaKey = b.mediaKey;
        baseData = b.baseData;
        channel = b.channel;
        theme = b.theme;
        directDownloadNetworkType = b.directDownloadNetworkType;
        isAllowShowNotify = b.isAllowShowNotify;
        isSupportMultiProcess = b.isSupportMultiProcess;
        isCanUseRecordAudio = b.isCanUseRecordAudio;
        isSoate = b.isSoate;
        isPreLoad = b.isPreLoad;
        isCanUseLocation = b.isCanUseLocation;
        isDebug = b.isDebug;
        tapClientId = b.tapClientId;
        isCanUsePhoneState = b.isCanUsePhoneState;
        isCanUseWifiState = b.isCanUseWifiState;
        isCanUseWriteExternal = b.isCanUseWriteExternal;
        isCanGetInstallList = b.isCanGetInstallList;
        isCanUseAndroidId = b.isCanUseAndroidId;
        enableShake = b.enableShake;
        isSdkVersionNoLimited = b.isSdkVersionNoLimited;
        isCanUsePhoneMacAddress = b.isCanUsePhoneMacAddress;
        isPersonalServerAd = b.isPersonalServerAd;
        isAdxServerAd = b.isAdxServerAd;
        isCanListeningInstall = b.isCanListeningInstall;
        // A null builder value becomes an empty map, so this field is never null after
        // construction, and readers can skip a null check.
        mediaGlobalSettings = b.mediaGlobalSettings == null
                ? Collections.<String, String>emptyMap() : b.mediaGlobalSettings.toMap();
    }

    /**
     * Takes a fresh copy of the settings, so later changes reach the adapter only through this
     * call.
     */
    public void applyMediaGlobalSettings(MediaGlobalSettings settings) {
        // The whole map reference is swapped in a single volatile write, so other threads see
        // either the old map or the new one, never a mix. Keys missing from the new settings are
        // dropped, not kept from the old map. Passing null clears the settings to an empty map.
        mediaGlobalSettings = settings == null ? Collections.<String, String>emptyMap() : settings.toMap();
    }

    /**
     * Returns "" when the builder never set an id, and null only if withMediaId(null) was called.
     */
    public String getMediaId() {
        return mediaId;
    }

    public String getMediaKey() {
        return mediaKey;
    }

    /**
     * Defaults to "" when the app supplied no data.
     */
    public String getBaseData() {
        return baseData;
    }

    public String getTapClientId() {
        return tapClientId;
    }

    public String getChannel() {
        return channel;
    }

    public boolean isEnableShake() {
        return enableShake;
    }

    /**
     * Mutable and unsynchronized: the strings start as "", theme and directDownloadNetworkType as
     * 0, every flag as false, and type and mediaGlobalSettings as null. Each with* call replaces
     * the previous value, null included, and returns the same builder.
     */
    public static class MediaConfigBuilder {
        private String mediaId = "";
        private String mediaName = "";
        private AdNetworkType type;
        private String mediaKey = "";
        private String baseData = "";
        private String channel = "";
        private int theme;
        private int directDownloadNetworkType;
        private boolean isAllowShowNotify;
        private boolean isSupportMultiProcess;
        private boolean isCanUseRecordAudio;
        private boolean isSoate;
        private boolean isPreLoad;
        private boolean isCanUseLocation;
        private boolean isDebug;
        private String tapClientId = "";
        private boolean isCanUsePhoneState;
        private boolean isCanUseWifiState;
        private boolean isCanUseWriteExternal;
        private boolean isCanGetInstallList;
        private boolean isCanUseAndroidId;
        private boolean enableShake;
        private boolean isSdkVersionNoLimited;
        private boolean isCanUsePhoneMacAddress;
        private boolean isPersonalServerAd;
        private boolean isAdxServerAd;
        private boolean isCanListeningInstall;
        /**
         * toMap is called only when build() runs, so the map reflects this object as it stands at
         * that moment. Later changes reach a built config only through applyMediaGlobalSettings.
         */
        private MediaGlobalSettings mediaGlobalSettings;

        /**
         * Passing null replaces the "" default, and getMediaId then returns null.
         */
        public MediaConfigBuilder withMediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public MediaConfigBuilder withMediaName(String mediaName) {
            this.mediaName = mediaName;
            return this;
        }

        public MediaConfigBuilder withType(AdNetworkType type) {
            this.type = type;
            return this;
        }

        public MediaConfigBuilder withMediaKey(String mediaKey) {
            this.mediaKey = mediaKey;
            return this;
        }

        public MediaConfigBuilder withBaseData(String baseData) {
            this.baseData = baseData;
            return this;
        }

        public MediaConfigBuilder withChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public MediaConfigBuilder withTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public MediaConfigBuilder withDirectDownloadNetworkType(int directDownloadNetworkType) {
            this.directDownloadNetworkType = directDownloadNetworkType;
            return this;
        }

        public MediaConfigBuilder withIsAllowShowNotify(boolean isAllowShowNotify) {
            this.isAllowShowNotify = isAllowShowNotify;
            return this;
        }

        public MediaConfigBuilder withIsSupportMultiProcess(boolean isSupportMultiProcess) {
            this.isSupportMultiProcess = isSupportMultiProcess;
            return this;
        }

        public MediaConfigBuilder withIsCanUseRecordAudio(boolean isCanUseRecordAudio) {
            this.isCanUseRecordAudio = isCanUseRecordAudio;
            return this;
        }

        public MediaConfigBuilder withIsSoate(boolean isSoate) {
            this.isSoate = isSoate;
            return this;
        }

        public MediaConfigBuilder withIsPreLoad(boolean isPreLoad) {
            this.isPreLoad = isPreLoad;
            return this;
        }

        public MediaConfigBuilder withIsCanUseLocation(boolean isCanUseLocation) {
            this.isCanUseLocation = isCanUseLocation;
            return this;
        }

        public MediaConfigBuilder withIsDebug(boolean isDebug) {
            this.isDebug = isDebug;
            return this;
        }

        public MediaConfigBuilder withTapClientId(String tapClientId) {
            this.tapClientId = tapClientId;
            return this;
        }

        public MediaConfigBuilder withIsCanUsePhoneState(boolean isCanUsePhoneState) {
            this.isCanUsePhoneState = isCanUsePhoneState;
            return this;
        }

        public MediaConfigBuilder withIsCanUseWifiState(boolean isCanUseWifiState) {
            this.isCanUseWifiState = isCanUseWifiState;
            return this;
        }

        public MediaConfigBuilder withIsCanUseWriteExternal(boolean isCanUseWriteExternal) {
            this.isCanUseWriteExternal = isCanUseWriteExternal;
            return this;
        }

        public MediaConfigBuilder withIsCanGetInstallList(boolean isCanGetInstallList) {
            this.isCanGetInstallList = isCanGetInstallList;
            return this;
        }

        public MediaConfigBuilder withIsCanUseAndroidId(boolean isCanUseAndroidId) {
            this.isCanUseAndroidId = isCanUseAndroidId;
            return this;
        }

        public MediaConfigBuilder withEnableShake(boolean enableShake) {
            this.enableShake = enableShake;
            return this;
        }

        public MediaConfigBuilder withIsSdkVersionNoLimited(boolean isSdkVersionNoLimited) {
            this.isSdkVersionNoLimited = isSdkVersionNoLimited;
            return this;
        }

        public MediaConfigBuilder withIsCanUsePhoneMacAddress(boolean isCanUsePhoneMacAddress) {
            this.isCanUsePhoneMacAddress = isCanUsePhoneMacAddress;
            return this;
        }

        public MediaConfigBuilder withIsPersonalServerAd(boolean isPersonalServerAd) {
            this.isPersonalServerAd = isPersonalServerAd;
            return this;
        }

        public MediaConfigBuilder withIsAdxServerAd(boolean isAdxServerAd) {
            this.isAdxServerAd = isAdxServerAd;
            return this;
        }

        public MediaConfigBuilder withIsCanListeningInstall(boolean isCanListeningInstall) {
            this.isCanListeningInstall = isCanListeningInstall;
            return this;
        }

        /**
         * Null is accepted here and becomes an empty map when build() runs.
         */
        public MediaConfigBuilder withMediaGlobalSettings(MediaGlobalSettings mediaGlobalSettings) {
            this.mediaGlobalSettings = mediaGlobalSettings;
            return this;
        }

        /**
         * Makes a new config on each call; the builder can be reused to build the same settings
         * for several networks.
         */
        public MediaConfig build() {
            return new MediaConfig(this);
        }
    }
}
