/*
 * Base of a network's loaded interstitial ad; the adapter shows it in innerShowInterstitialAd.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;

public abstract class DirichletInterstitialInnerAd extends ABDirichletAd<DirichletInterstitialAd, DirichletInterstitialInnerAd> {

  @Override
  protected DirichletInterstitialAd newDirichletAd() {
    return new DirichletInterstitialAd(this);
  }

  protected abstract void innerShowInterstitialAd(Activity activity);
}
