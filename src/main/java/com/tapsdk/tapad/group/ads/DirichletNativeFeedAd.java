/*
 * A loaded native feed ad for the app: the app builds its own layout from the material, puts it
 * in a DirichletAdNativeContainer and registers its views; video and download progress of the ad
 * is reported to tracking.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;

import com.tapsdk.tapad.group.AdType;
import com.tapsdk.tapad.group.ads.entities.ComplianceInfo;
import com.tapsdk.tapad.group.ads.entities.ImageInfo;
import com.tapsdk.tapad.group.tracking.SdkStatusEvent;
import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A native feed ad that stays valid after showing, since the app draws it from the material
 * getters in its own layout. Show and click go to the listener stored on the inner ad by
 * registerViewForInteraction, not one held here, so nothing is delivered before the app registers
 * its views or after destroy clears that listener. Download callbacks from the adapter go only to
 * tracking, with progress thinned to one event per tenth.
 */
public class DirichletNativeFeedAd extends DirichletAd<DirichletNativeFeedAd, DirichletNativeFeedInnerAd> {

  public interface AdInteractionListener {
    void onAdShow(DirichletNativeFeedAd ad);

    void onAdClick(DirichletNativeFeedAd ad);
  }

  public DirichletNativeFeedAd(DirichletNativeFeedInnerAd innerAd) {
    super(innerAd);
  }

  @Override
  protected AdType getAdType() {
    return AdType.NativeFeedAd;
  }

  @Override
  protected boolean showsOnce() {
    return false;
  }

  public String getTitle() {
    return innerAd.getTitle();
  }

  public String getDescription() {
    return innerAd.getDescription();
  }

  public String getIconUrl() {
    return innerAd.getIconUrl();
  }

  public List<ImageInfo> getImageInfoList() {
    return innerAd.getImageInfoList();
  }

  public String getApkSize() {
    return innerAd.getApkSize();
  }

  public long getApkSizeBytes() {
    return innerAd.getApkSizeBytes();
  }

  public int getInteractionType() {
    return innerAd.getInteractionType();
  }

  public int getImageMode() {
    return innerAd.getImageMode();
  }

  public ComplianceInfo getComplianceInfo() {
    return innerAd.getComplianceInfo();
  }

  public float getScore() {
    return innerAd.getScore();
  }

  /** The network's media view (image or video), null once destroyed. */
  public View getAdView() {
    return destroyed ? null : innerAd.getInternalAdView();
  }

  /**
   * Must be called for show and click to reach the app: it hands the listener and both view lists
   * to the inner ad, which keeps the listener that dispatchShow and dispatchClick read.
   */
  public void registerViewForInteraction(Activity act, DirichletAdNativeContainer container, List<View> clickViewList, List<View> creativeViewList, AdInteractionListener listener) {
    innerAd.registerViewForInteraction(act, container, clickViewList, creativeViewList, listener);
  }

  @Override
  protected void dispatchShow() {
    AdInteractionListener l = innerAd.interactionListener;
    if (l != null) {
      l.onAdShow(this);
    }
  }

  @Override
  protected void dispatchClick() {
    AdInteractionListener l = innerAd.interactionListener;
    if (l != null) {
      l.onAdClick(this);
    }
  }

  @Override
  protected void dispatchClose() {
    // The feed listener has no close callback; onClose has already reported the close.
  }

  private void reportDownload(SdkStatusEvent event, long total, long current, String appName, String fileName) {
    Map<String, Object> extra = new HashMap<>();
    extra.put("download_total_bytes", total);
    extra.put("download_total_curr_bytes", current);
    extra.put("download_app_name", appName);
    extra.put("download_file_name", fileName);
    report(event, extra);
  }

  /**
   * Current bytes start at 0, and the file name given here is kept, unlike progress events, which
   * send an empty one.
   */
  public void onDownloadStart(DirichletNativeFeedInnerAd ad, long totalBytes, String appName, String fileName) {
    reportDownload(SdkStatusEvent.DIRICHLET_AD_DOWNLOAD_START, totalBytes, 0, appName, fileName);
  }

  /** Reported once per tenth of the download reached, to keep the event volume down. */
  public void onDownloadProgress(DirichletNativeFeedInnerAd ad, long totalBytes, long currBytes, int percent, String appName) {
    // Integer division buckets the percent: 37 gives 3, so if 2 was the last tenth one event goes
    // out and later calls at 38 or 39 are dropped. Below 10 percent the tenth is 0, which never
    // beats the starting value, so the first event comes at 10.
    int tenth = percent / 10;
    if (tenth > lastProgressTenth) {
      lastProgressTenth = tenth;
      // Current bytes are estimated from the percent, dividing first: a total of 1,000,050 bytes
      // at 37 percent gives 10,000 * 37 = 370,000.
      reportDownload(SdkStatusEvent.DIRICHLET_AD_DOWNLOAD_PROGRESS, totalBytes, totalBytes / 100 * percent, appName, "");
    }
  }

  /**
   * Highest tenth reported so far; it starts at 0 and only rises.
   */
  private volatile int lastProgressTenth;

  public void onDownloadPause(DirichletNativeFeedInnerAd ad, long totalBytes, long totalCurrBytes, long currBytes, String appName, String fileName) {
    reportDownload(SdkStatusEvent.DIRICHLET_AD_DOWNLOAD_PAUSE, totalBytes, currBytes, appName, fileName);
  }

  public void onDownloadComplete(DirichletNativeFeedInnerAd ad, long totalBytes, long currBytes, String appName, String fileName) {
    reportDownload(SdkStatusEvent.DIRICHLET_AD_DOWNLOAD_COMPLETE, totalBytes, currBytes, appName, fileName);
  }

  /**
   * Built by hand rather than through reportDownload because the failure adds error_code and
   * error_msg to the same download keys.
   */
  public void onDownloadError(DirichletNativeFeedInnerAd ad, long totalBytes, long totalCurrBytes, long currBytes, String appName, String fileName, int code, String msg) {
    Map<String, Object> extra = new HashMap<>();
    extra.put("download_total_bytes", totalBytes);
    extra.put("download_total_curr_bytes", currBytes);
    extra.put("download_app_name", appName);
    extra.put("download_file_name", fileName);
    extra.put("error_code", code);
    extra.put("error_msg", msg);
    report(SdkStatusEvent.DIRICHLET_AD_DOWNLOAD_FAIL, extra);
  }

  /**
   * An install is reported as a finished download, with current bytes equal to the total.
   */
  public void onInstalled(DirichletNativeFeedInnerAd ad, long totalBytes, String appName, String fileName) {
    reportDownload(SdkStatusEvent.DIRICHLET_AD_INSTALLED, totalBytes, totalBytes, appName, fileName);
  }
}
