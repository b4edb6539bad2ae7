/*
 * One picture of a native feed ad: its address and size in pixels.
 */
package com.tapsdk.tapad.group.ads.entities;

public class ImageInfo {
  public String imageUrl;
  public int width;
  public int height;
}
