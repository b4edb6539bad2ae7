/*
 * Stands in for the Baidu ad SDK's native ad response: one native ad built from the space id (a
 * space id with an odd hash gives a download-app video ad, any other a picture ad that opens a
 * link). Registered views report clicks; the container reports the exposure once it
 * is on screen. Clicking a download ad runs its download: statuses 0, 50, 100, then 101 (done).
 */
package com.baidu.mobads.sdk.api;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class NativeResponse extends StandInAd {
  public enum MaterialType { NORMAL, VIDEO }

  public interface AdInteractionListener {
    void onAdClick();

    void onAdUnionClick();

    void onADExposed();

    void onADStatusChanged();

    void onADExposureFailed(int reason);

    void adActRewardSuccess();

    void adActReward(int reason);
  }

  private final boolean video;
  private int downloadStatus = -1;
  private boolean exposed;

  NativeResponse(String spaceId) {
    super(spaceId);
    this.video = Math.floorMod(this.spaceId.hashCode(), 2) == 1;
  }

  private String url(String name) {
    return "https://ad.example.com/bd/" + requestId + "/" + name;
  }

  public String getTitle() {
    return "Baidu ad " + spaceId;
  }

  public String getDesc() {
    return "Stand-in native ad of space " + spaceId;
  }

  public String getIconUrl() {
    return url("icon.png");
  }

  public String getImageUrl() {
    return url("main.jpg");
  }

  public int getMainPicWidth() {
    return 1280;
  }

  public int getMainPicHeight() {
    return 720;
  }

  public MaterialType getMaterialType() {
    return video ? MaterialType.VIDEO : MaterialType.NORMAL;
  }

  /** Seconds of video; 0 for a picture ad. */
  public int getDuration() {
    return video ? 15 : 0;
  }

  /** 2: downloads an app, 1: opens a page. */
  public int getAdActionType() {
    return video ? 2 : 1;
  }

  public long getAppSize() {
    return video ? 20_480_000L : 0L;
  }

  public String getBrandName() {
    return "App " + spaceId;
  }

  public String getAppVersion() {
    return video ? "1.0" : null;
  }

  public String getPublisher() {
    return video ? "Publisher " + spaceId : null;
  }

  public String getAppPrivacyLink() {
    return video ? url("privacy.html") : null;
  }

  public String getAppFunctionLink() {
    return video ? url("function.html") : null;
  }

  public String getAppPermissionLink() {
    return video ? url("permission.html") : null;
  }

  public String getAdLogoUrl() {
    return url("logo.png");
  }

  /** -1 before a download; 0-100 progress; 101 done. */
  public int getDownloadStatus() {
    return downloadStatus;
  }

  public void registerViewForInteraction(View container, List<View> clickViews,
      List<View> creativeViews, AdInteractionListener listener) {
    List<View> views = new ArrayList<>();
    if (clickViews != null) {
      views.addAll(clickViews);
    }
    if (creativeViews != null) {
      views.addAll(creativeViews);
    }
    for (View view : views) {
      view.setOnClickListener(v -> click(listener));
    }
    if (container.isAttachedToWindow()) {
      expose(listener);
    } else {
      container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
          v.removeOnAttachStateChangeListener(this);
          expose(listener);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
        }
      });
    }
  }

  private void expose(AdInteractionListener listener) {
    if (!exposed) {
      exposed = true;
      listener.onADExposed();
    }
  }

  private void click(AdInteractionListener listener) {
    listener.onAdClick();
    if (getAdActionType() != 2 || downloadStatus == 101) {
      return;
    }
    for (int status : new int[] {0, 50, 100, 101}) {
      downloadStatus = status;
      listener.onADStatusChanged();
    }
  }
}
