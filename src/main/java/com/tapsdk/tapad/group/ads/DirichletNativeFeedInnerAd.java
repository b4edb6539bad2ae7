/*
 * Base of a network's loaded native feed ad: the adapter supplies the material (title, images,
 * compliance info...) and the media view, and registers the app's views for clicks.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;

import com.tapsdk.tapad.group.ads.entities.ComplianceInfo;
import com.tapsdk.tapad.group.ads.entities.ImageInfo;
import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;

import java.util.List;

public abstract class DirichletNativeFeedInnerAd extends ABDirichletAd<DirichletNativeFeedAd, DirichletNativeFeedInnerAd> {
  volatile DirichletNativeFeedAd.AdInteractionListener interactionListener;
  protected List<View> clickViewList;
  protected List<View> creativeViewList;

  @Override
  protected DirichletNativeFeedAd newDirichletAd() {
    return new DirichletNativeFeedAd(this);
  }

  public abstract String getIconUrl();

  public abstract List<ImageInfo> getImageInfoList();

  public abstract String getTitle();

  public abstract String getDescription();

  public abstract String getApkSize();

  public abstract long getApkSizeBytes();

  public abstract int getInteractionType();

  public abstract int getImageMode();

  public abstract ComplianceInfo getComplianceInfo();

  public abstract float getScore();

  protected abstract View getInternalAdView();

  /** Stores the app's listener and views; adapters call this first, then register with the network. */
  public synchronized void registerViewForInteraction(Activity act, DirichletAdNativeContainer container, List<View> clickViewList, List<View> creativeViewList, DirichletNativeFeedAd.AdInteractionListener listener) {
    this.interactionListener = listener;
    this.clickViewList = clickViewList;
    this.creativeViewList = creativeViewList;
  }

  @Override
  public void destroy() {
    super.destroy();
    interactionListener = null;
  }
}
