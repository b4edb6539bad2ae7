/*
 * Chooses the User-Agent of the SDK's requests: the SDK's own agent, or the system browser's
 * agent when the server's "browser_ua_enable" dynamic parameter is on.
 */
package com.tapsdk.tapad.group.utils;

import android.content.Context;
import android.webkit.WebSettings;

import com.tapsdk.tapad.group.config.MediationDynamicParamManager;
import com.tapsdk.tapad.group.constants.Constants;

import java.util.Map;

public class UserAgentStrategy {
  private static final UserAgentStrategy INSTANCE = new UserAgentStrategy();
  private volatile Context appContext;
  private volatile String browserUA = "";

  public static UserAgentStrategy get() {
    return INSTANCE;
  }

  public void init(Context context) {
    if (context != null) {
      appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
  }

  /** Reads the browser's agent now (once it is known it is kept) and returns it, or "" when unavailable. */
  public String getUASync() {
    if (browserUA.isEmpty() && appContext != null) {
      try {
        String ua = WebSettings.getDefaultUserAgent(appContext);
        browserUA = ua == null ? "" : ua;
      } catch (Throwable e) {
        DirichletADLogger.e("browser user agent unavailable: " + e);
      }
    }
    return browserUA;
  }

  public String getSdkUA() {
    String system = System.getProperty("http.agent");
    return Constants.Api.AD_HEADER_USER_AGENT_VALUE + (system == null || system.isEmpty() ? "" : " (" + system + ")");
  }

  /** The agent for a request to url: the browser's for http(s) URLs when enabled, else the SDK's. */
  public String getStrategyUA(String url) {
    boolean web = url != null && (url.startsWith("http://") || url.startsWith("https://"));
    if (web && browserUaEnabled()) {
      String ua = getUASync();
      if (!ua.isEmpty()) {
        return ua;
      }
    }
    return getSdkUA();
  }

  private static boolean browserUaEnabled() {
    try {
      Map<String, String> params = MediationDynamicParamManager.getInstance().getAllParams();
      String v = params == null ? null : params.get(Constants.FeatureFlagName.BROWSER_UA_ENABLE);
      return "1".equals(v) || "true".equalsIgnoreCase(v);
    } catch (RuntimeException e) {
      return false;
    }
  }
}
