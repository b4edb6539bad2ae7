/*
 * Builds the auction results that the Baidu SDK's biddingSuccess / biddingFail take.
 */
package com.tapsdk.tapad.lib_bdadapter.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class Utils {
  /** A won auction: this ad's price and the second price. */
  public static Map<String, Object> getSecondInfo(long winPrice, long secondPrice) {
    Map<String, Object> info = new LinkedHashMap<>();
    info.put("ecpm", winPrice);
    info.put("second_ecpm", secondPrice);
    return info;
  }

  /** A lost auction: the winning price, the winner's network and the reason. */
  public static Map<String, Object> getWinInfo(long winPrice, String adnName, String reason) {
    Map<String, Object> info = new LinkedHashMap<>();
    info.put("win_ecpm", winPrice);
    info.put("adn", adnName);
    info.put("reason", reason);
    return info;
  }
}
