/*
 * Stand-in for the Gameworks ad host's plug-in interface: what the host calls on an ad plug-in.
 */
package com.brineria.gameworks_adsdk.gwadsdkcore;

import android.app.Activity;

import java.util.Map;

public interface IGameworksADTemplate {
    void initComponents(Activity activity);

    String getPluginName();

    String getVersionCode();

    boolean isInstAdAvaliable();

    boolean isVideoAdAvaliable();

    boolean isBannerAdAvaliable();

    void enableTestMode();

    void preloadAd(Activity activity, IGameworksADPreloadListener preloadListener);

    void reloadAd(Activity activity);

    void showAd(Activity activity, String adType);

    void setBannerLayoutGravity(int gravity);

    void showBanner(Activity activity);

    void hideBanner(Activity activity);

    void reloadBanner(Activity activity);

    void showInstAd(Activity activity);

    void showVideoAd(Activity activity);

    void setBannerListener(IGameworksADBannerListener listener);

    void setAdListener(IGameworksADShowListener listener);

    void setAdRewardListener(IGameworksADRewardListener listener);

    void onActivityStart(Activity activity);

    void onActivityStop(Activity activity);

    void onActivityPause(Activity activity);

    void onActivityResume(Activity activity);

    void onActivityDestroy(Activity activity);

    int getPriority(String laneName);

    void reportCustomEvent(String eventName, Map<String, String> params);

    void setAdEventTrackListener(IGameworksAdEventTrackListener listener);
}
