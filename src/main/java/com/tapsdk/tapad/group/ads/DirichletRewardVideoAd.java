/*
 * A loaded reward video ad for the app. The reward is granted once per ad, whether it comes from
 * the network adapter or, for ads played in another process, through RewardCapsuleProcessBridge.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;

import com.tapsdk.tapad.group.AdType;
import com.tapsdk.tapad.group.entities.DirichletSdk;
import com.tapsdk.tapad.group.tracking.SdkStatusEvent;
import com.tapsdk.tapad.group.utils.ActivityUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A reward video the app shows once. Before the adapter plays it, the ad is attached to
 * RewardCapsuleProcessBridge so a reward from another process can reach onRewardVerify, and
 * onClose detaches it by track id. The reward result is counted once however many sources report
 * it, and it reaches the listener on the main thread.
 */
public class DirichletRewardVideoAd extends DirichletAd<DirichletRewardVideoAd, DirichletRewardVideoInnerAd> {

  public interface RewardAdInteractionListener {
    void onAdShow();

    void onAdClose();

    void onAdClick();

    void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);
  }

  private volatile RewardAdInteractionListener listener;
  private final AtomicBoolean rewarded = new AtomicBoolean(false);

  public DirichletRewardVideoAd(DirichletRewardVideoInnerAd innerAd) {
    super(innerAd);
  }

  @Override
  protected AdType getAdType() {
    return AdType.RewardedAd;
  }

  public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
    this.listener = listener;
  }

  public void showRewardVideoAd(Activity activity) {
    if (activity == null || ActivityUtil.isActivityNotAlive(activity) || !isValid()) {
      // Unlike the interstitial, the message follows the activity check, so when both the activity
      // and the ad are bad the activity message is reported.
      onShowFail(innerAd, -1, activity == null || ActivityUtil.isActivityNotAlive(activity) ? "activity 不可用" : "广告已失效");
      return;
    }
    // Attached before showing so a reward that comes through the bridge during play finds this ad.
    RewardCapsuleProcessBridge.getInstance().attach(this);
    innerAd.innerShowRewardVideoAd(activity);
  }

  public void onRewardVerify(DirichletRewardVideoInnerAd ad, boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
    // The first call wins even if it carries rewardVerify false; any later one, from the adapter
    // or the bridge, is dropped.
    if (!rewarded.compareAndSet(false, true)) {
      return;
    }
    // Only a granted reward becomes a server event, while tracking and the listener get every
    // first result, errors included.
    if (rewardVerify) {
      reportEvent(DirichletSdk.EventType.EventType_reward);
    }
    Map<String, Object> extra = new HashMap<>();
    extra.put("reward_verify", rewardVerify);
    extra.put("reward_amount", rewardAmount);
    extra.put("reward_name", rewardName);
    extra.put("error_code", errorCode);
    extra.put("error_msg", errorMsg);
    report(SdkStatusEvent.DIRICHLET_AD_REWARD, extra);
    runOnMain(() -> {
      RewardAdInteractionListener l = listener;
      if (l != null) {
        l.onRewardVerify(rewardVerify, rewardAmount, rewardName, errorCode, errorMsg);
      }
    });
  }

  @Override
  public void onClose(DirichletRewardVideoInnerAd ad) {
    // Detaches on every close callback, before the base class drops repeats, so the bridge forgets
    // this ad even when the close was already reported.
    RewardCapsuleProcessBridge.getInstance().detach(getTrackId());
    super.onClose(ad);
  }

  @Override
  protected void dispatchShow() {
    RewardAdInteractionListener l = listener;
    if (l != null) {
      l.onAdShow();
    }
  }

  @Override
  protected void dispatchClick() {
    RewardAdInteractionListener l = listener;
    if (l != null) {
      l.onAdClick();
    }
  }

  @Override
  protected void dispatchClose() {
    RewardAdInteractionListener l = listener;
    if (l != null) {
      l.onAdClose();
    }
  }
}
