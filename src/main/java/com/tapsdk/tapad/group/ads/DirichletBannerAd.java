/*
 * A loaded banner ad for the app: the app adds getBannerView to its layout.
 */
package com.tapsdk.tapad.group.ads;

import android.view.View;

import com.tapsdk.tapad.group.AdType;

public class DirichletBannerAd extends DirichletAd<DirichletBannerAd, DirichletBannerInnerAd> {

  public interface BannerInteractionListener {
    void onAdShow();

    void onAdClick();

    void onAdClose();
  }

  private volatile BannerInteractionListener listener;

  public DirichletBannerAd(DirichletBannerInnerAd innerAd) {
    super(innerAd);
  }

  @Override
  protected AdType getAdType() {
    return AdType.Banner;
  }

  @Override
  protected boolean showsOnce() {
    return false;
  }

  public void setBannerInteractionListener(BannerInteractionListener listener) {
    this.listener = listener;
  }

  /** Null once the ad is destroyed or the network has no view for it. */
  public View getBannerView() {
    return destroyed ? null : innerAd.getInternalAdView();
  }

  @Override
  protected void dispatchShow() {
    BannerInteractionListener l = listener;
    if (l != null) {
      l.onAdShow();
    }
  }

  @Override
  protected void dispatchClick() {
    BannerInteractionListener l = listener;
    if (l != null) {
      l.onAdClick();
    }
  }

  @Override
  protected void dispatchClose() {
    BannerInteractionListener l = listener;
    if (l != null) {
      l.onAdClose();
    }
  }
}
