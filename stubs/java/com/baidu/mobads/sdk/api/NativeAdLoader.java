/*
 * Stands in for the Baidu ad SDK's native ad request: load(count) answers on the listener right
 * away with count NativeResponses built from the space id, or fails for an empty space id;
 * loadExpress does the same with ExpressResponses.
 */
package com.baidu.mobads.sdk.api;

import android.content.Context;

import java.util.ArrayList;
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

  public void load(int count, NativeLoadListener listener) {
    String error = StandInAd.checkSpaceId(spaceId);
    if (error != null) {
      listener.onNativeFail(1, error);
      return;
    }
    List<NativeResponse> ads = new ArrayList<>();
    for (int i = 0; i < Math.max(count, 1); i++) {
      ads.add(new NativeResponse(spaceId, i));
    }
    listener.onNativeLoad(ads);
  }

  public void loadExpress(int count, ExpressLoadListener listener) {
    String error = StandInAd.checkSpaceId(spaceId);
    if (error != null) {
      listener.onExpressFail(1, error);
      return;
    }
    List<ExpressResponse> ads = new ArrayList<>();
    for (int i = 0; i < Math.max(count, 1); i++) {
      ads.add(new ExpressResponse(context, spaceId, i));
    }
    listener.onExpressLoad(ads);
  }
}
