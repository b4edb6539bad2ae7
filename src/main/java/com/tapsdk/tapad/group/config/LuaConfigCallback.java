/*
 * Receives the result of the lua config request: on success it reports the elapsed time and hands
 * the script name, text, period and timeout to BiddingUtil; on failure it reports the status,
 * message and stack trace.
 */
package com.tapsdk.tapad.group.config;

import com.tapsdk.tapad.group.ads.BiddingUtil;
import com.tapsdk.tapad.group.entities.DirichletSdk;
import com.tapsdk.tapad.group.http.MediaConfigRequestCallback;
import com.tapsdk.tapad.group.tracking.SdkStatusEvent;
import com.tapsdk.tapad.group.tracking.TrackingManager;

import java.util.Arrays;
import java.util.HashMap;

public final class LuaConfigCallback implements MediaConfigRequestCallback.LuaConfigListener {
  /**
   * Set when the callback object is created, which initMediaConfigs does just before sending the
   * request, so delay measures the request's duration.
   */
  public final long startTime = System.currentTimeMillis();

  @Override
  public final void onSuccess(DirichletSdk.LuaScriptResponse luaScriptResponse) {
    HashMap<String, Object> properties = new HashMap<>();
    properties.put("delay", System.currentTimeMillis() - startTime);
    TrackingManager.getInstance().reportStatusEvent(
        SdkStatusEvent.DIRICHLET_LUA_CONFIG_REQUEST_SUCCESS, properties);
    // The lua arguments are set only on success; a failed request leaves BiddingUtil's earlier lua
    // arguments as they were.
    BiddingUtil.setLuaArgs(luaScriptResponse.getLuaName(),
        luaScriptResponse.getLuaText(), luaScriptResponse.getPeriod()
        , luaScriptResponse.getTimeOut());
  }

  @Override
  public final void onFail(Exception ex, int status, String errorMsg) {
    HashMap<String, Object> properties = new HashMap<>();
    properties.put("delay", System.currentTimeMillis() - startTime);
    // Unlike the media config failure, the request's own status is reported as the error code.
    properties.put("error_code", status);
    properties.put("error_msg", errorMsg);
    properties.put("error_stack_trace", Arrays.toString(ex.getStackTrace()));
    TrackingManager.getInstance().reportStatusEvent(
        SdkStatusEvent.DIRICHLET_LUA_CONFIG_REQUEST_FAIL, properties);
  }
}
