/*
 * Stand-in for the Gameworks ad host's banner listener: banner shown, closed or failed.
 */
package com.brineria.gameworks_adsdk.gwadsdkcore;

public interface IGameworksADBannerListener {
    void onBannerShow(String pluginName);

    void onBannerClose(String pluginName);

    void onBannerError(String msg);
}
