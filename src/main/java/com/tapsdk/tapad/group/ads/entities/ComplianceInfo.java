/*
 * The app details a download ad must show (name, version, developer, privacy, function and
 * permission pages, ad logo); each network's native ad supplies them.
 */
package com.tapsdk.tapad.group.ads.entities;

public abstract class ComplianceInfo {
  public abstract String getAppName();

  public abstract String getAppVersion();

  public abstract String getDeveloperName();

  public abstract String getPrivacyUrl();

  public abstract String getFunctionDescUrl();

  public abstract String getPermissionUrl();

  public abstract String getAdLogIconUrl();
}
