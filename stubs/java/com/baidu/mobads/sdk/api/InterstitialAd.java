/*
 * Stands in for the Baidu ad SDK's interstitial ad. load() answers on the listener right away: an
 * ad for the space id (onAdReady) or onAdFailed for an empty one. show() plays the loaded ad once:
 * onAdPresent, then onAdDismissed; the ad is used up after it.
 */
package com.baidu.mobads.sdk.api;

import android.content.Context;

public class InterstitialAd extends StandInAd {
  public interface InterstitialAdListener {
    void onAdReady();

    void onAdFailed(String msg);

    void onAdPresent();

    void onAdClick();

    void onAdDismissed();
  }

  private final InterstitialAdListener listener;
  private boolean ready;

  public InterstitialAd(Context context, String spaceId, InterstitialAdListener listener) {
    super(spaceId);
    this.listener = listener;
  }

  public void load() {
    String error = checkSpaceId(spaceId);
    if (error != null) {
      listener.onAdFailed(error);
      return;
    }
    ready = true;
    listener.onAdReady();
  }

  public boolean isReady() {
    return ready;
  }

  public void show() {
    if (!ready) {
      return;
    }
    ready = false;
    listener.onAdPresent();
    listener.onAdDismissed();
  }
}
