/*
 * Stands in for the Baidu ad SDK's express (template-rendered) feed ad, built from the space id.
 * render() builds the ad's view and reports it with its size
 * (onAdRenderSuccess); the view reports onAdExposed when first on screen, onAdClick when tapped and
 * onAdClose when its close button (the child tagged "close") is tapped.
 */
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.view.View;

public class ExpressResponse extends StandInAd {
  public interface ExpressInteractionListener {
    void onAdRenderSuccess(View view, float width, float height);

    void onAdRenderFail(View view, String msg, int code);

    void onAdExposed();

    void onAdClick();

    void onAdClose();
  }

  private final Context context;
  private ExpressInteractionListener listener;
  private View view;

  ExpressResponse(Context context, String spaceId) {
    super(spaceId);
    this.context = context;
  }

  public void setInteractionListener(ExpressInteractionListener listener) {
    this.listener = listener;
  }

  public void render() {
    if (listener == null) {
      return;
    }
    if (context == null) {
      listener.onAdRenderFail(null, "no context", 1);
      return;
    }
    ExpressInteractionListener l = listener;
    view = buildAdView(context, "Baidu express ad " + spaceId, l::onAdExposed,
        l::onAdClick, l::onAdClose);
    l.onAdRenderSuccess(view, 640, 360);
  }

  /** Null until rendered. */
  public View getExpressAdView() {
    return view;
  }
}
