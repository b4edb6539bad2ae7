/*
 * Stands in for the Baidu ad SDK: the ad data every stand-in ad carries. An ad is built from the
 * space id it was loaded for (an empty id gives no ad): a request id, an ECPM level that follows
 * from the space id, and the bidding notices the app sent back, recorded as they came.
 */
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public abstract class StandInAd {
  private static final AtomicLong SEQ = new AtomicLong();

  protected final String spaceId;
  protected final String requestId;
  /** Set by biddingSuccess (true) or biddingFail (false); null while no notice came. */
  public Boolean biddingWon;
  /** What the last bidding notice said. */
  public Map<String, Object> biddingInfo;

  protected StandInAd(String spaceId) {
    this.spaceId = spaceId == null ? "" : spaceId;
    this.requestId = "bd-" + this.spaceId + "-" + SEQ.incrementAndGet();
  }

  /** Null for a space id that can't be filled (empty), else the failure text. */
  static String checkSpaceId(String spaceId) {
    return TextUtils.isEmpty(spaceId) ? "space id is empty" : null;
  }

  /**
   * The ad's view: onShow once it is first on screen, onClick when tapped, and onClose (after it
   * took itself off its parent) when its close button, the child tagged "close", is tapped.
   */
  static FrameLayout buildAdView(Context context, String title, Runnable onShow, Runnable onClick,
      Runnable onClose) {
    FrameLayout view = new FrameLayout(context);
    view.setContentDescription(title);
    view.setOnClickListener(v -> onClick.run());
    View close = new View(context);
    close.setTag("close");
    close.setOnClickListener(v -> {
      if (view.getParent() instanceof ViewGroup) {
        ((ViewGroup) view.getParent()).removeView(view);
      }
      onClose.run();
    });
    view.addView(close, new FrameLayout.LayoutParams(48, 48));
    view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View v) {
        v.removeOnAttachStateChangeListener(this);
        onShow.run();
      }

      @Override
      public void onViewDetachedFromWindow(View v) {
      }
    });
    return view;
  }

  public String getAdDataForKey(String key) {
    return "request_id".equals(key) ? requestId : null;
  }

  /** 100..999, fixed for a space id. */
  public String getECPMLevel() {
    return String.valueOf(100 + Math.floorMod(spaceId.hashCode(), 900));
  }

  public void biddingSuccess(Map<String, Object> info, Map<String, Object> extra) {
    biddingWon = true;
    biddingInfo = info;
  }

  public void biddingFail(Map<String, Object> info, Map<String, Object> extra) {
    biddingWon = false;
    biddingInfo = info;
  }
}
