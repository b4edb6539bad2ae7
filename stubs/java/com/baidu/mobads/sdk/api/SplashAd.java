/*
 * Stands in for the Baidu ad SDK's splash ad. load() answers on the listener right away: an ad for
 * the space id (onAdLoaded) or onAdFailed for an empty one. show(container) puts the ad into the
 * container (onAdPresent); it is dismissed (onAdDismissed, taken out of the container) when its
 * skip button (the child tagged "close") is tapped or 5 seconds later on the main looper.
 */
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SplashAd extends StandInAd {
  public interface SplashAdListener {
    void onAdLoaded();

    void onAdFailed(String msg);

    void onAdPresent();

    void onAdClick();

    void onAdDismissed();
  }

  public static final long SHOW_MILLIS = 5000;

  private final Context context;
  private final SplashAdListener listener;
  private boolean ready;
  private boolean dismissed;

  public SplashAd(Context context, String spaceId, SplashAdListener listener) {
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
    ready = true;
    listener.onAdLoaded();
  }

  public boolean isReady() {
    return ready;
  }

  public void show(ViewGroup container) {
    if (!ready || container == null) {
      return;
    }
    ready = false;
    FrameLayout view = buildAdView(context, "Baidu splash " + spaceId, () -> { }, listener::onAdClick,
        this::dismiss);
    container.addView(view);
    listener.onAdPresent();
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      if (view.getParent() instanceof ViewGroup) {
        ((ViewGroup) view.getParent()).removeView(view);
      }
      dismiss();
    }, SHOW_MILLIS);
  }

  private void dismiss() {
    if (!dismissed) {
      dismissed = true;
      listener.onAdDismissed();
    }
  }
}
