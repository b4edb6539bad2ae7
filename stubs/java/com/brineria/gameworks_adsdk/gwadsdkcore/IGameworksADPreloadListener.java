/*
 * Stand-in for the Gameworks ad host's preload listener: told when a plug-in has loaded an ad or
 * failed to.
 */
package com.brineria.gameworks_adsdk.gwadsdkcore;

public interface IGameworksADPreloadListener {
    void onPreloadSuccess(String pluginName);

    void onPreloadFailed(String pluginName, String msg);
}
