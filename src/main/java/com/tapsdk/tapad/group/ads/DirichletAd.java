/*
 * Base of the ads handed to the app. It wraps one network ad (the inner ad) and is the listener
 * that ad's adapter reports to: each show, click, close and reward is reported to the ad server
 * as an event and to tracking as a status event, then passed to the app's listener on the main
 * thread through the on* hooks of the subclass. While an ad whose code bit turns shake on is on
 * screen, a shake of the phone counts as a click on it.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.tapsdk.tapad.group.AdType;
import com.tapsdk.tapad.group.config.AdCodeBitConfig;
import com.tapsdk.tapad.group.config.shake.ShakeDetector;
import com.tapsdk.tapad.group.entities.DirichletSdk;
import com.tapsdk.tapad.group.http.DirichletEventHelper;
import com.tapsdk.tapad.group.tracking.SdkStatusEvent;
import com.tapsdk.tapad.group.tracking.TrackingManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DirichletAd<T extends DirichletAd<T, B>, B extends ABDirichletAd<T, B>> {
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  protected final B innerAd;
  protected volatile boolean destroyed;
  /** Set when showing starts; ads that show once are invalid from then on. */
  protected final AtomicBoolean shown = new AtomicBoolean(false);
  private final AtomicBoolean showReported = new AtomicBoolean(false);
  private final AtomicBoolean closeReported = new AtomicBoolean(false);
  /** Set while this ad holds the shake detector's registration. */
  private final AtomicBoolean shaking = new AtomicBoolean(false);

  protected DirichletAd(B innerAd) {
    this.innerAd = innerAd;
  }

  protected abstract AdType getAdType();

  /** Whether the ad can be shown only once (full-screen and splash ads). */
  protected boolean showsOnce() {
    return true;
  }

  public B getInnerAd() {
    return innerAd;
  }

  public boolean isValid() {
    return !destroyed && !(showsOnce() && shown.get()) && innerAd.isValid();
  }

  public void destroy() {
    destroyed = true;
    stopShake();
    innerAd.destroy();
  }

  public long getBp() {
    return innerAd.bp;
  }

  public long getFp() {
    return innerAd.fp;
  }

  public long getSp() {
    return innerAd.sp;
  }

  public boolean isWin() {
    return innerAd.win;
  }

  public String getTrackId() {
    return innerAd.getTrackId();
  }

  /** Ids of this ad for the app; the price only when the server allows prices to be shown. */
  public Map<String, Object> getDirichletExtraInfo() {
    Map<String, Object> ret = new HashMap<>();
    ret.put("track_id", innerAd.getTrackId());
    ret.put("ad_network_type", innerAd.getConfig().getAdNetworkType().getValue());
    ret.put("ad_codebit_id", innerAd.getConfig().getNetworkSpaceId());
    ret.put("ad_request_id", innerAd.getRequestInfo().getRequestId());
    if (BiddingUtil.isPriceEnable()) {
      ret.put("price", innerAd.bp);
    }
    return ret;
  }

  protected Map<String, Object> getLogMap() {
    Map<String, Object> map = new HashMap<>();
    map.put("ad_space_type", getAdType().getName());
    map.put("ad_request_id", innerAd.getRequestInfo().getRequestId());
    map.put("ad_space_id", innerAd.getRequestInfo().getSpaceId());
    map.put("ad_codebit_id", innerAd.getConfig().getNetworkSpaceId());
    map.put("ad_network_type", innerAd.getConfig().getAdNetworkType().getValue());
    map.put("bidding_type", innerAd.getConfig().getBiddingType().name());
    map.put("ad_track_id", innerAd.getTrackId());
    map.put("price", innerAd.bp);
    innerAd.getRequestInfo().addSiriusTelemetryFields(map);
    return map;
  }

  protected void report(SdkStatusEvent event, Map<String, Object> extra) {
    Map<String, Object> map = getLogMap();
    if (extra != null) {
      map.putAll(extra);
    }
    TrackingManager.getInstance().reportStatusEvent(event, map);
  }

  protected void reportEvent(DirichletSdk.EventType type) {
    DirichletEventHelper.getInstance().reportEvent(innerAd.buildEvent(type));
  }

  protected static void runOnMain(Runnable r) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      r.run();
    } else {
      MAIN.post(r);
    }
  }

  // Hooks to the app's listener, always on the main thread.
  protected abstract void dispatchShow();

  protected abstract void dispatchClick();

  protected abstract void dispatchClose();

  // ---- callbacks from the network adapter ----

  /** The adapter is about to show the ad in the given activity. */
  public void codebitShow(B ad, Activity activity) {
    shown.set(true);
    Map<String, Object> extra = new HashMap<>();
    extra.put("activity_name", activity == null ? "" : activity.getClass().getName());
    report(SdkStatusEvent.DIRICHLET_AD_CODEBIT_SHOW, extra);
  }

  public void onShow(B ad, View view) {
    shown.set(true);
    if (!showReported.compareAndSet(false, true)) {
      return;
    }
    reportEvent(DirichletSdk.EventType.EventType_show);
    report(SdkStatusEvent.DIRICHLET_AD_SHOW, null);
    AdCodeBitConfig config = innerAd.getConfig();
    if (config.getMediaConfig().isEnableShake() && config.getAdUIConfig().isShake() && shaking.compareAndSet(false, true)) {
      ShakeDetector.getInstance().registerShakeDetector(config.getAdUIConfig(), (type, value) -> onClick(innerAd, null, null));
    }
    runOnMain(this::dispatchShow);
  }

  public void onShowFail(B ad, int code, String msg) {
    Map<String, Object> extra = new HashMap<>();
    extra.put("error_code", code);
    extra.put("error_msg", msg);
    report(SdkStatusEvent.DIRICHLET_AD_SHOW_FAIL, extra);
  }

  public void onClick(B ad, View view, Map<String, Object> clickExtra) {
    reportEvent(DirichletSdk.EventType.EventType_click);
    report(SdkStatusEvent.DIRICHLET_AD_CLICK, clickExtra);
    runOnMain(this::dispatchClick);
  }

  public void onClose(B ad) {
    stopShake();
    if (!closeReported.compareAndSet(false, true)) {
      return;
    }
    reportEvent(DirichletSdk.EventType.EventType_close);
    report(SdkStatusEvent.DIRICHLET_AD_CLOSE, null);
    runOnMain(this::dispatchClose);
  }

  private void stopShake() {
    if (shaking.compareAndSet(true, false)) {
      ShakeDetector.getInstance().unregisterShakeDetector();
    }
  }

  public void onSkip(B ad) {
    report(SdkStatusEvent.DIRICHLET_AD_SKIP, null);
  }

  public void onVideoStart(B ad) {
    report(SdkStatusEvent.DIRICHLET_AD_VIDEO_START, null);
  }

  public void onVideoPause(B ad) {
    report(SdkStatusEvent.DIRICHLET_AD_VIDEO_PAUSE, null);
  }

  public void onVideoResume(B ad) {
    report(SdkStatusEvent.DIRICHLET_AD_VIDEO_RESUME, null);
  }

  public void onVideoComplete(B ad, long duration) {
    Map<String, Object> extra = new HashMap<>();
    extra.put("video_duration", duration);
    report(SdkStatusEvent.DIRICHLET_AD_VIDEO_COMPLETE, extra);
  }

  public void onVideoError(B ad, int code, String msg) {
    Map<String, Object> extra = new HashMap<>();
    extra.put("error_code", code);
    extra.put("error_msg", msg);
    report(SdkStatusEvent.DIRICHLET_AD_VIDEO_ERROR, extra);
  }
}
