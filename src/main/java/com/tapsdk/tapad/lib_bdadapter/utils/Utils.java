/*
 * Builds the auction results that the Baidu SDK's biddingSuccess / biddingFail take.
 */
package com.tapsdk.tapad.lib_bdadapter.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class Utils {
  /** A won auction: this ad's price and the second price. */
  public static Map<String, Object> getSecondInfo(long winReAB, long secondReAB) {
    Map<String, Object> info = new LinkedHashMap<>();
    info.put("ecpm", winReAB);
    info.put("second_ecpm", secondReAB);
    return info;
  }

  /** A lost auction: the winning price, the winner's network and the reason. */
  public static Map<String, Object> getWinInfo(long winReAB, String adnName, String reason) {
    Map<String, Object> info = new LinkedHashMap<>();
    info.put("win_ecpm", winReAB);
    info.put("adn", adnName);
    info.put("reason", reason);
    return info;
  }
}
