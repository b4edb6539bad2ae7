/*
 * Base of a network's loaded banner ad; the adapter supplies the banner view.
 */
package com.tapsdk.tapad.group.ads;

import android.view.View;

public abstract class DirichletBannerInnerAd extends ABDirichletAd<DirichletBannerAd, DirichletBannerInnerAd> {

  @Override
  protected DirichletBannerAd newDirichletAd() {
    return new DirichletBannerAd(this);
  }

  protected abstract View getInternalAdView();
}
