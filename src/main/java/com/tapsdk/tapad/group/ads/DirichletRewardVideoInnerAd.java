/*
 * Base of a network's loaded reward video ad; the adapter shows it in innerShowRewardVideoAd.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;

public abstract class DirichletRewardVideoInnerAd extends ABDirichletAd<DirichletRewardVideoAd, DirichletRewardVideoInnerAd> {

  @Override
  protected DirichletRewardVideoAd newDirichletAd() {
    return new DirichletRewardVideoAd(this);
  }

  protected abstract void innerShowRewardVideoAd(Activity activity);
}
