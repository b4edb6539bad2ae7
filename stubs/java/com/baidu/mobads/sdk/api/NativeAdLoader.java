/*
 * Stands in for the Baidu ad SDK's native ad request: load answers on the listener right away with
 * a NativeResponse built from the space id, or fails for an empty space id; loadExpress does the
 * same with an ExpressResponse.
 */
package com.baidu.mobads.sdk.api;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class NativeAdLoader {
  public interface NativeLoadListener {
    void onNativeLoad(List<NativeResponse> ads);

    void onNativeFail(int code, String msg);
  }

  public interface ExpressLoadListener {
    void onExpressLoad(List<ExpressResponse> ads);

    void onExpressFail(int code, String msg);
  }

  private final Context context;
  private final String spaceId;

  public NativeAdLoader(Context context, String spaceId) {
    this.context = context;
    this.spaceId = spaceId;
  }

  public void load(NativeLoadListener listener) {
    String error = StandInAd.checkSpaceId(spaceId);
    if (error != null) {
      listener.onNativeFail(1, error);
      return;
    }
    listener.onNativeLoad(Collections.singletonList(new NativeResponse(spaceId)));
  }

  public void loadExpress(ExpressLoadListener listener) {
    String error = StandInAd.checkSpaceId(spaceId);
    if (error != null) {
      listener.onExpressFail(1, error);
      return;
    }
    listener.onExpressLoad(Collections.singletonList(new ExpressResponse(context, spaceId)));
  }
}
