/*
 * Stands in for the Baidu ad SDK's banner. load() answers on the listener right away: an ad for
 * the space id (onAdReady) or onAdFailed for an empty one. getAdView() is the banner: onAdShow
 * when it is first on screen, onAdClick when tapped, onAdClose when its close button (the child
 * tagged "close") is tapped.
 */
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.view.View;

public class BannerAd extends StandInAd {
  public interface BannerAdListener {
    void onAdReady();

    void onAdFailed(String msg);

    void onAdShow();

    void onAdClick();

    void onAdClose();
  }

  private final Context context;
  private final BannerAdListener listener;
  private View adView;

  public BannerAd(Context context, String spaceId, BannerAdListener listener) {
    super(spaceId);
    this.context = context;
    this.listener = listener;
  }

  public void load() {
    String error = checkSpaceId(spaceId);
    if (error != null) {
      listener.onAdFailed(error);
      return;
    }
    adView = buildAdView(context, "Baidu banner " + spaceId, listener::onAdShow, listener::onAdClick,
        listener::onAdClose);
    listener.onAdReady();
  }

  /** Null until loaded. */
  public View getAdView() {
    return adView;
  }
}
