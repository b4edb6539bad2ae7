/*
 * Stand-in for the Gameworks ad host's show listener: show, show failure, click and close of a
 * plug-in's video or interstitial ad.
 */
package com.brineria.gameworks_adsdk.gwadsdkcore;

public interface IGameworksADShowListener {
    void onShowSuccess(String pluginName);

    void onShowFailed(String pluginName, String msg);

    void onADClick(String pluginName);

    void onADClose(String pluginName);
}
