/*
 * A loaded interstitial ad for the app.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;

import com.tapsdk.tapad.group.AdType;
import com.tapsdk.tapad.group.utils.ActivityUtil;

/**
 * A full-screen ad the app shows once: show() checks the activity and the ad, then has the network
 * adapter draw it, and the adapter's show, click and close callbacks pass through the base class
 * to the listener here on the main thread.
 */
public class DirichletInterstitialAd extends DirichletAd<DirichletInterstitialAd, DirichletInterstitialInnerAd> {

  public interface InterstitialAdInteractionListener {
    void onAdShow();

    void onAdClose();

    void onAdClick();
  }

  private volatile InterstitialAdInteractionListener listener;

  public DirichletInterstitialAd(DirichletInterstitialInnerAd innerAd) {
    super(innerAd);
  }

  @Override
  protected AdType getAdType() {
    return AdType.InterstitialAd;
  }

  public void setInteractionListener(InterstitialAdInteractionListener listener) {
    this.listener = listener;
  }

  public void show(Activity activity) {
    // A failed check goes only to tracking through onShowFail, since the listener has no show-fail
    // callback; the message follows isValid(), so when both the activity and the ad are bad the
    // expired-ad message is reported.
    if (activity == null || ActivityUtil.isActivityNotAlive(activity) || !isValid()) {
      onShowFail(innerAd, -1, isValid() ? "activity 不可用" : "广告已失效");
      return;
    }
    innerAd.innerShowInterstitialAd(activity);
  }

  @Override
  protected void dispatchShow() {
    InterstitialAdInteractionListener l = listener;
    if (l != null) {
      l.onAdShow();
    }
  }

  @Override
  protected void dispatchClick() {
    InterstitialAdInteractionListener l = listener;
    if (l != null) {
      l.onAdClick();
    }
  }

  @Override
  protected void dispatchClose() {
    InterstitialAdInteractionListener l = listener;
    if (l != null) {
      l.onAdClose();
    }
  }
}
