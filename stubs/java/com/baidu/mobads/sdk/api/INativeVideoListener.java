/*
 * Stands in for the Baidu ad SDK's video listener of an XNativeView.
 */
package com.baidu.mobads.sdk.api;

public interface INativeVideoListener {
  void onCompletion();

  void onError();

  void onPause();

  void onRenderingStart();

  void onResume();
}
