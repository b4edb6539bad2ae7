/*
 * Base of a network's loaded express (template-rendered) feed ad; the adapter renders it in
 * innerRender and reports onRenderSuccess / onRenderFail to getListener().
 */
package com.tapsdk.tapad.group.ads;

import android.view.View;

public abstract class DirichletNativeExpressInnerAd extends ABDirichletAd<DirichletNativeExpressAd, DirichletNativeExpressInnerAd> {

  @Override
  protected DirichletNativeExpressAd newDirichletAd() {
    return new DirichletNativeExpressAd(this);
  }

  protected abstract View getInternalAdView();

  protected abstract void innerRender();
}
