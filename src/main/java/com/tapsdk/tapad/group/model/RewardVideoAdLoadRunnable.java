/*
 * Base of the networks' reward video loaders: a loader whose inner ads are reward videos.
 */
package com.tapsdk.tapad.group.model;

import com.tapsdk.tapad.group.AdLoadRunnable;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoInnerAd;

public abstract class RewardVideoAdLoadRunnable extends AdLoadRunnable<DirichletRewardVideoAd, DirichletRewardVideoInnerAd> {
}
