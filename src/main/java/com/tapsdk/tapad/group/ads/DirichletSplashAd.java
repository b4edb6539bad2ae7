/*
 * A loaded splash ad for the app, shown inside a container view. A skip or the end of the
 * countdown both close it.
 */
package com.tapsdk.tapad.group.ads;

import android.view.ViewGroup;

import com.tapsdk.tapad.group.AdType;

/**
 * Forwards show, click and close events to the app's listener, or drops them when none is set;
 * show hands the container to the network's inner ad.
 */
public class DirichletSplashAd extends DirichletAd<DirichletSplashAd, DirichletSplashInnerAd> {

  public interface SplashInteractionListener {
    void onAdShow();

    void onAdClick();

    void onAdClose();
  }

  /**
   * Volatile so a listener set on one thread is seen by the dispatching thread; each hook reads it
   * once into a local, so a null set between check and call is harmless.
   */
  private volatile SplashInteractionListener listener;

  public DirichletSplashAd(DirichletSplashInnerAd innerAd) {
    super(innerAd);
  }

  @Override
  protected AdType getAdType() {
    return AdType.SplashAd;
  }

  public void setSplashInteractionListener(SplashInteractionListener listener) {
    this.listener = listener;
  }

  /**
   * A null container is checked first, so its message wins even if the ad is also invalid; on
   * failure shown stays unset and the network is never called.
   */
  public void show(ViewGroup container) {
    if (container == null || !isValid()) {
      onShowFail(innerAd, -1, container == null ? "容器视图为空" : "广告已失效");
      return;
    }
    shown.set(true);
    innerAd.innerShowSplashAd(container);
  }

  @Override
  public void onSkip(DirichletSplashInnerAd ad) {
    // The base handles the skip, then onClose runs too, so a skip ends the ad like a close.
    super.onSkip(ad);
    onClose(ad);
  }

  @Override
  protected void dispatchShow() {
    SplashInteractionListener l = listener;
    if (l != null) {
      l.onAdShow();
    }
  }

  @Override
  protected void dispatchClick() {
    SplashInteractionListener l = listener;
    if (l != null) {
      l.onAdClick();
    }
  }

  @Override
  protected void dispatchClose() {
    SplashInteractionListener l = listener;
    if (l != null) {
      l.onAdClose();
    }
  }
}
