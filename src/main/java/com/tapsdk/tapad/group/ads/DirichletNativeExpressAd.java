/*
 * A loaded express feed ad for the app: render() asks the network to draw it, and the rendered
 * view comes back through onRenderSuccess.
 */
package com.tapsdk.tapad.group.ads;

import android.view.View;

import com.tapsdk.tapad.group.AdType;
import com.tapsdk.tapad.group.tracking.SdkStatusEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * An express feed ad that may be shown more than once, so it stays valid after showing until it is
 * destroyed or the network ad stops being valid. The app calls render(), and the adapter's result
 * comes back through onRenderSuccess or onRenderFail, each reported to tracking and then passed to
 * the listener on the main thread. Show, click and close follow the base class path.
 */
public class DirichletNativeExpressAd extends DirichletAd<DirichletNativeExpressAd, DirichletNativeExpressInnerAd> {

  public interface ExpressAdInteractionListener {
    void onAdShow();

    void onAdClick();

    void onAdClose();

    void onRenderSuccess(View view, float width, float height);

    void onRenderFail(int code, String msg);
  }

  private volatile ExpressAdInteractionListener listener;

  public DirichletNativeExpressAd(DirichletNativeExpressInnerAd innerAd) {
    super(innerAd);
  }

  @Override
  protected AdType getAdType() {
    return AdType.ExpressFeedAd;
  }

  @Override
  protected boolean showsOnce() {
    return false;
  }

  public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
    this.listener = listener;
  }

  public void render() {
    // With showsOnce false, this fails only when the ad is destroyed or the network ad reports
    // itself invalid; the failure takes the same path as an adapter's render failure, so the
    // listener hears it too.
    if (!isValid()) {
      onRenderFail(innerAd, -1, "广告已失效");
      return;
    }
    innerAd.innerRender();
  }

  public View getExpressAdView() {
    return destroyed ? null : innerAd.getInternalAdView();
  }

  public void onRenderSuccess(DirichletNativeExpressInnerAd ad, View view, float width, float height) {
    Map<String, Object> extra = new HashMap<>();
    extra.put("width", width);
    extra.put("height", height);
    report(SdkStatusEvent.DIRICHLET_AD_RENDER_SUCCESS, extra);
    // The listener is read once inside the task, so a setter call between the null check and the
    // call cannot cause a null call; the view is handed on as the adapter gave it.
    runOnMain(() -> {
      ExpressAdInteractionListener l = listener;
      if (l != null) {
        l.onRenderSuccess(view, width, height);
      }
    });
  }

  public void onRenderFail(DirichletNativeExpressInnerAd ad, int code, String msg) {
    Map<String, Object> extra = new HashMap<>();
    extra.put("error_code", code);
    extra.put("error_msg", msg);
    report(SdkStatusEvent.DIRICHLET_AD_RENDER_FAIL, extra);
    runOnMain(() -> {
      ExpressAdInteractionListener l = listener;
      if (l != null) {
        l.onRenderFail(code, msg);
      }
    });
  }

  @Override
  protected void dispatchShow() {
    ExpressAdInteractionListener l = listener;
    if (l != null) {
      l.onAdShow();
    }
  }

  @Override
  protected void dispatchClick() {
    ExpressAdInteractionListener l = listener;
    if (l != null) {
      l.onAdClick();
    }
  }

  @Override
  protected void dispatchClose() {
    ExpressAdInteractionListener l = listener;
    if (l != null) {
      l.onAdClose();
    }
  }
}
