/*
 * The extra info of the media config request: the media's global settings, as JSON text.
 */
package com.tapsdk.tapad.group.http.infos;

import com.tapsdk.tapad.group.config.DirichletSdkImpl;

import org.json.JSONObject;

public class ExtraInfo {
    private JSONObject mediaGlobalSettings;

    public static ExtraInfo newInstance() {
        ExtraInfo info = new ExtraInfo();
        info.mediaGlobalSettings = DirichletSdkImpl.getInstance().getMediaGlobalSettingsJson();
        return info;
    }

    public String toJsonString() {
        try {
            JSONObject object = new JSONObject();
            object.put("media_global_settings", mediaGlobalSettings);
            return object.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
