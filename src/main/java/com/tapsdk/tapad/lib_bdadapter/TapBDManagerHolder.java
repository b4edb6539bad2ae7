/*
 * Starts the Baidu network for the mediation layer. ConfigHelper builds it by reflection and calls
 * init with the network's media config; the loaders refuse to load (9999) until initSuccess is set.
 */
package com.tapsdk.tapad.lib_bdadapter;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.config.MediaConfig;

import java.util.concurrent.atomic.AtomicBoolean;

public class TapBDManagerHolder {
  public static final AtomicBoolean initSuccess = new AtomicBoolean(false);

  public void init(Context context, MediaConfig mediaConfig, IAdIpc.IInitListener listener) {
    // The Baidu app id is the network media id of the config.
    if (context == null || mediaConfig == null || TextUtils.isEmpty(mediaConfig.getMediaId())) {
      listener.onInitFail(-1, "百度媒体ID为空");
      return;
    }
    initSuccess.set(true);
    listener.onInitSuccess();
  }
}
