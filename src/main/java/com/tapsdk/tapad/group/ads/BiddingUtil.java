/*
 * Bidding settings from the server: the lua ranking script (name of its entry function, text,
 * refresh period in seconds, run timeout in ms) and whether prices may be shown to the app. Also
 * converts between a network's price and the price after the code bit's rebate.
 */
package com.tapsdk.tapad.group.ads;

import com.tapsdk.tapad.group.config.AdCodeBitConfig;
import com.tapsdk.tapad.group.utils.LuaScriptManager;

public class BiddingUtil {
  private static volatile boolean priceEnable = false;
  private static volatile String luaName = "";
  private static volatile String luaText = "";
  private static volatile long luaTimeout;

  public static void setLuaArgs(String name, String text, long period, long timeout) {
    luaName = name == null ? "" : name;
    luaText = text == null ? "" : text;
    luaTimeout = timeout;
    LuaScriptManager.getInstance().onScriptUpdated(luaName, luaText, period);
  }

  public static String getLuaName() {
    return luaName;
  }

  public static String getLuaText() {
    return luaText;
  }

  public static long getLuaTimeout() {
    return luaTimeout;
  }

  public static void setPriceEnable(boolean enable) {
    priceEnable = enable;
  }

  public static boolean isPriceEnable() {
    return priceEnable;
  }

  /** A network price scaled by the code bit's after-rebate / list price ratio. */
  public static long afterRebate(AdCodeBitConfig config, long networkPrice) {
    if (config.getPrice() <= 0) {
      return networkPrice;
    }
    return Math.round((double) networkPrice * config.getAfterRebatePrice() / config.getPrice());
  }

  /** The inverse of afterRebate: the price the network itself sees. */
  public static long toNetworkPrice(AdCodeBitConfig config, long afterRebatePrice) {
    if (config.getAfterRebatePrice() <= 0) {
      return afterRebatePrice;
    }
    return Math.round((double) afterRebatePrice * config.getPrice() / config.getAfterRebatePrice());
  }
}
