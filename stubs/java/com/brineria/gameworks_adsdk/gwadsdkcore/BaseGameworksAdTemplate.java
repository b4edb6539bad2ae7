/*
 * Stand-in for the Gameworks ad host's base plug-in template: gives a plug-in the host's settings
 * for it, keyed by the plug-in name. Here the host's settings are system properties
 * "gameworks.<plugin>.appid", ".videoSceneID", ".instSceneID" and ".bannerSceneID"; an unset one
 * reads as "".
 */
package com.brineria.gameworks_adsdk.gwadsdkcore;

public abstract class BaseGameworksAdTemplate {
    protected String getSetting(String pluginName, String key) {
        return System.getProperty("gameworks." + pluginName + "." + key, "");
    }

    public String getAppid(String pluginName) {
        return getSetting(pluginName, "appid");
    }

    public String getVideoSceneID(String pluginName) {
        return getSetting(pluginName, "videoSceneID");
    }

    public String getInstSceneID(String pluginName) {
        return getSetting(pluginName, "instSceneID");
    }

    public String getBannerSceneID(String pluginName) {
        return getSetting(pluginName, "bannerSceneID");
    }
}
