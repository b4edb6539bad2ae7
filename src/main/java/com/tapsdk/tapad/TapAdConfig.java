/*
 * TapADN's settings, built by the TapADN adapter from the mediation layer's media config. The
 * Ionia values are null unless the app sets them; null or blank means the stored setting is used.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.group.DirichletAdCustomController;

public final class TapAdConfig {
    public final long mMediaId;
    public final String mMediaKey;
    public final String mMediaVersion;
    public final String data;
    public final String mTapClientId;
    public final String gameChannel;
    public final String aggregationChannel;
    public final DirichletAdCustomController mCustomController;

    public Boolean ioniaIdentityEnabled;
    public Boolean ioniaResolveEnabled;
    public Boolean ioniaEnrichEnabled;
    public String ioniaBaseUrl;
    public String ioniaResolvePath;
    public String ioniaEnrichPath;
    public String ioniaAssetPath;
    public String ioniaModuleName;

    public TapAdConfig(long mediaId, String mediaKey, String mediaVersion, String data, String tapClientId,
                       String gameChannel, String aggregationChannel, DirichletAdCustomController customController) {
        this.mMediaId = mediaId;
        this.mMediaKey = mediaKey;
        this.mMediaVersion = mediaVersion;
        this.data = data;
        this.mTapClientId = tapClientId;
        this.gameChannel = gameChannel;
        this.aggregationChannel = aggregationChannel;
        this.mCustomController = customController;
    }
}
