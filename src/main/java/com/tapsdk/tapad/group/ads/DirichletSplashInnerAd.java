/*
 * Base of a network's loaded splash ad; the adapter shows it inside the given container.
 */
package com.tapsdk.tapad.group.ads;

import android.view.ViewGroup;

public abstract class DirichletSplashInnerAd extends ABDirichletAd<DirichletSplashAd, DirichletSplashInnerAd> {

  @Override
  protected DirichletSplashAd newDirichletAd() {
    return new DirichletSplashAd(this);
  }

  protected abstract void innerShowSplashAd(ViewGroup container);
}
