/*
 * Stands in for the Baidu ad SDK's native ad view. render() shows the native item: a video item
 * starts playing (onRenderingStart) and ends after its duration (onCompletion, on the main
 * looper); a view without an item reports onError.
 */
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class XNativeView extends FrameLayout {
  private NativeResponse item;
  private INativeVideoListener videoListener;
  public boolean showProgress;
  public int progressBarColor;
  public int progressBackgroundColor;
  public int progressHeightInDp;
  public boolean useDownloadFrame;
  public boolean videoMute;

  public XNativeView(Context context) {
    super(context);
  }

  public void setShowProgress(boolean show) {
    showProgress = show;
  }

  public void setProgressBarColor(int color) {
    progressBarColor = color;
  }

  public void setProgressBackgroundColor(int color) {
    progressBackgroundColor = color;
  }

  public void setProgressHeightInDp(int dp) {
    progressHeightInDp = dp;
  }

  public void setNativeItem(NativeResponse item) {
    this.item = item;
  }

  public void setUseDownloadFrame(boolean use) {
    useDownloadFrame = use;
  }

  public void setVideoMute(boolean mute) {
    videoMute = mute;
  }

  public void setNativeVideoListener(INativeVideoListener listener) {
    videoListener = listener;
  }

  public void render() {
    if (item == null) {
      if (videoListener != null) {
        videoListener.onError();
      }
      return;
    }
    setContentDescription(item.getTitle());
    if (item.getMaterialType() != NativeResponse.MaterialType.VIDEO || videoListener == null) {
      return;
    }
    INativeVideoListener listener = videoListener;
    listener.onRenderingStart();
    new Handler(Looper.getMainLooper()).postDelayed(listener::onCompletion, item.getDuration() * 1000L);
  }
}
