/*
 * Stands in for the Baidu ad SDK's reward video. load() answers on the listener right away: an ad
 * for the space id (onAdLoaded) or onAdFailed for an empty one. show() plays the loaded ad once:
 * onAdShow, playCompletion, onRewardVerify, onAdClose, in that order; the ad is used up after it.
 */
package com.baidu.mobads.sdk.api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class RewardVideoAd extends StandInAd {
  public interface RewardVideoAdListener {
    void onAdLoaded();

    void onAdFailed(String msg);

    void playCompletion();

    void onAdShow();

    void onAdClick();

    void onAdClose(float playProgress);

    void onAdSkip(float playProgress);

    void onRewardVerify(boolean verified, Map<String, Object> rewardInfo);

    void onVideoDownloadFailed();

    void onVideoDownloadSuccess();
  }

  private final RewardVideoAdListener listener;
  private boolean ready;
  public boolean showDialogOnSkip = true;
  public String userId;
  public String extraInfo;

  public RewardVideoAd(Context context, String spaceId, RewardVideoAdListener listener) {
    super(spaceId);
    this.listener = listener;
  }

  public void setShowDialogOnSkip(boolean show) {
    showDialogOnSkip = show;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public void setExtraInfo(String extraInfo) {
    this.extraInfo = extraInfo;
  }

  public void load() {
    String error = checkSpaceId(spaceId);
    if (error != null) {
      listener.onAdFailed(error);
      return;
    }
    ready = true;
    listener.onAdLoaded();
    listener.onVideoDownloadSuccess();
  }

  public boolean isReady() {
    return ready;
  }

  public void show() {
    if (!ready) {
      return;
    }
    ready = false;
    listener.onAdShow();
    listener.playCompletion();
    Map<String, Object> rewardInfo = new HashMap<>();
    rewardInfo.put("user_id", userId);
    rewardInfo.put("extra", extraInfo);
    listener.onRewardVerify(true, rewardInfo);
    listener.onAdClose(1f);
  }
}
