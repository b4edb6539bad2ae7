/*
 * Brings reward results back to the app's process when a network plays its reward video in a
 * process of its own (media configs can allow multi-process networks). While a reward video is
 * showing it is registered here by track id; a reward broadcast from any process of this app
 * is delivered to that ad, which grants it at most once.
 */
package com.tapsdk.tapad.group.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RewardCapsuleProcessBridge {
  private static final String ACTION_SUFFIX = ".dirichlet.REWARD_CAPSULE";
  private static final String EXTRA_TRACK_ID = "track_id";
  private static final String EXTRA_VERIFY = "reward_verify";
  private static final String EXTRA_AMOUNT = "reward_amount";
  private static final String EXTRA_NAME = "reward_name";

  private static volatile RewardCapsuleProcessBridge instance;
  private final Map<String, DirichletRewardVideoAd> showing = new ConcurrentHashMap<>();
  private Context appContext;

  public static RewardCapsuleProcessBridge getInstance() {
    if (instance == null) {
      synchronized (RewardCapsuleProcessBridge.class) {
        if (instance == null) {
          instance = new RewardCapsuleProcessBridge();
        }
      }
    }
    return instance;
  }

  /** Registers the receiver once; later calls do nothing. */
  public synchronized void init(Context context) {
    if (appContext != null || context == null) {
      return;
    }
    appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    IntentFilter filter = new IntentFilter(appContext.getPackageName() + ACTION_SUFFIX);
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        String trackId = intent.getStringExtra(EXTRA_TRACK_ID);
        DirichletRewardVideoAd ad = trackId == null ? null : showing.get(trackId);
        if (ad != null) {
          ad.onRewardVerify(ad.getInnerAd(), intent.getBooleanExtra(EXTRA_VERIFY, false),
              intent.getIntExtra(EXTRA_AMOUNT, 0), intent.getStringExtra(EXTRA_NAME), 0, "");
        }
      }
    };
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      appContext.registerReceiver(receiver, filter);
    }
  }

  void attach(DirichletRewardVideoAd ad) {
    showing.put(ad.getTrackId(), ad);
  }

  void detach(String trackId) {
    if (trackId != null) {
      showing.remove(trackId);
    }
  }
}
