/*
 * Collects the ads that one load request's loaders filled. getAds shows the current best bids
 * while loading goes on; pollAdsFromLua ends the auction: it ranks the valid ads with the
 * server's lua script (or by bid when there is none or it fails), keeps the space's ad count as
 * winners, and tells every ad and the ad server whether it won or lost.
 */
package com.tapsdk.tapad.group.ads;

import com.tapsdk.tapad.group.config.AdCodeBitConfig;
import com.tapsdk.tapad.group.config.AdSpaceConfig;
import com.tapsdk.tapad.group.constants.Constants;
import com.tapsdk.tapad.group.entities.DirichletSdk;
import com.tapsdk.tapad.group.http.DirichletEventHelper;
import com.tapsdk.tapad.group.http.RequestInfo;
import com.tapsdk.tapad.group.tracking.SdkStatusEvent;
import com.tapsdk.tapad.group.tracking.TrackingManager;
import com.tapsdk.tapad.group.utils.LuaScriptManager;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdsPool<T extends DirichletAd<T, B>, B extends ABDirichletAd<T, B>> {
  private final List<T> ads = new ArrayList<>();
  /** Highest bid first; equal bids keep the order they filled in. */
  private final Comparator<T> byBid = (a, b) -> Long.compare(b.getBp(), a.getBp());

  public synchronized void addAd(T ad) {
    if (ad != null) {
      ads.add(ad);
    }
  }

  public synchronized boolean isEmpty() {
    return ads.isEmpty();
  }

  /** Up to count of the highest-bidding valid ads, best first; the pool keeps them. */
  public synchronized List<T> getAds(int count) {
    List<T> sorted = new ArrayList<>();
    for (T ad : ads) {
      if (ad.isValid()) {
        sorted.add(ad);
      }
    }
    sorted.sort(byBid);
    return new ArrayList<>(sorted.subList(0, Math.min(Math.max(count, 0), sorted.size())));
  }

  public List<T> pollAdsFromLua(RequestInfo requestInfo, AdSpaceConfig adSpaceConfig, List<AdCodeBitConfig> codeBitConfigs) {
    List<T> candidates = new ArrayList<>();
    synchronized (this) {
      for (T ad : ads) {
        if (ad.isValid()) {
          candidates.add(ad);
        } else {
          ad.destroy();
        }
      }
      ads.clear();
    }
    candidates.sort(byBid);
    int count = Math.max(1, adSpaceConfig.getAdsCount());
    List<T> ranked = candidates.isEmpty() ? candidates : rankWithLua(requestInfo, candidates, count, codeBitConfigs);
    List<T> winners = new ArrayList<>(ranked.subList(0, Math.min(count, ranked.size())));
    List<T> losers = new ArrayList<>(candidates);
    losers.removeAll(winners);

    for (int i = 0; i < winners.size(); i++) {
      T ad = winners.get(i);
      B inner = ad.getInnerAd();
      T next = i + 1 < ranked.size() ? ranked.get(i + 1) : (losers.isEmpty() ? null : losers.get(0));
      inner.win = true;
      inner.winOffset = i;
      inner.fp = inner.bp;
      inner.sp = next == null ? inner.bp : Math.min(next.getBp(), inner.bp);
      DirichletEventHelper.getInstance().updateFillWinEvent(requestInfo, ad);
      DirichletEventHelper.getInstance().reportEvent(inner.buildEvent(DirichletSdk.EventType.EventType_win));
      try {
        inner.innerWin(BiddingUtil.toNetworkPrice(inner.getConfig(), inner.fp),
            BiddingUtil.toNetworkPrice(inner.getConfig(), inner.sp),
            next == null ? "" : next.getInnerAd().getConfig().getAdNetworkType().getName());
      } catch (RuntimeException ignored) {
        // A network failing its win notice does not cost the ad its win.
      }
    }
    T top = winners.isEmpty() ? null : winners.get(0);
    for (T ad : losers) {
      B inner = ad.getInnerAd();
      DirichletEventHelper.getInstance().reportEvent(inner.buildEvent(DirichletSdk.EventType.EventType_loss));
      try {
        inner.innerLoss(top == null ? 0 : BiddingUtil.toNetworkPrice(inner.getConfig(), top.getBp()),
            top == null ? "" : top.getInnerAd().getConfig().getAdNetworkType().getName(),
            String.valueOf(top == null ? Constants.BiddingLossReason.OTHER : Constants.BiddingLossReason.LOW_PRICE));
      } catch (RuntimeException ignored) {
        // The loss notice is best effort; the ad is dropped either way.
      }
      ad.destroy();
    }
    return winners;
  }

  /**
   * Calls the script's entry function as fn(ads, count, codebits). ads is a list of tables
   * {index, price, ecpm, network_type, network_name, bidding_type, codebit_id, track_id} sorted
   * by price; the result lists the winners in order, each as an index or as {index=, price=}
   * where a positive price replaces the ad's bid. With no script, or when it fails or times out,
   * the ads keep their order by bid.
   */
  private List<T> rankWithLua(RequestInfo requestInfo, List<T> candidates, int count, List<AdCodeBitConfig> codeBitConfigs) {
    LuaScriptManager lua = LuaScriptManager.getInstance();
    if (!lua.hasScript()) {
      return candidates;
    }
    long start = System.currentTimeMillis();
    LuaTable adsTable = new LuaTable();
    for (int i = 0; i < candidates.size(); i++) {
      B inner = candidates.get(i).getInnerAd();
      AdCodeBitConfig c = inner.getConfig();
      LuaTable t = new LuaTable();
      t.set("index", i + 1);
      t.set("price", LuaValue.valueOf(inner.getBp()));
      t.set("ecpm", LuaValue.valueOf(BiddingUtil.toNetworkPrice(c, inner.getBp())));
      t.set("network_type", c.getAdNetworkType().getValue());
      t.set("network_name", c.getAdNetworkType().getName());
      t.set("bidding_type", c.getBiddingType().name());
      t.set("codebit_id", c.getNetworkSpaceId());
      t.set("track_id", inner.getTrackId());
      adsTable.set(i + 1, t);
    }
    LuaTable codebits = new LuaTable();
    for (int i = 0; codeBitConfigs != null && i < codeBitConfigs.size(); i++) {
      AdCodeBitConfig c = codeBitConfigs.get(i);
      LuaTable t = new LuaTable();
      t.set("codebit_id", c.getNetworkSpaceId());
      t.set("network_type", c.getAdNetworkType().getValue());
      t.set("bidding_type", c.getBiddingType().name());
      t.set("price", LuaValue.valueOf(c.getAfterRebatePrice()));
      codebits.set(i + 1, t);
    }
    Map<String, Object> logMap = new HashMap<>();
    logMap.put("ad_request_id", requestInfo.getRequestId());
    logMap.put("ad_space_id", requestInfo.getSpaceId());
    logMap.put("lua_params", candidates.size() + "," + count);
    requestInfo.addSiriusTelemetryFields(logMap);
    try {
      LuaValue result = lua.call(BiddingUtil.getLuaTimeout(), adsTable, LuaValue.valueOf(count), codebits);
      if (!result.istable()) {
        throw new IllegalStateException("lua result is not a table: " + result.typename());
      }
      LinkedHashMap<T, Long> picked = new LinkedHashMap<>();
      for (int i = 1; i <= result.length(); i++) {
        LuaValue item = result.get(i);
        LuaValue index = item.istable() ? item.get("index") : item;
        int idx = index.isnumber() ? index.toint() : -1;
        if (idx < 1 || idx > candidates.size()) {
          throw new IllegalStateException("lua result index out of range: " + index.tojstring());
        }
        long price = item.istable() && item.get("price").isnumber() ? item.get("price").tolong() : 0;
        picked.putIfAbsent(candidates.get(idx - 1), price);
      }
      for (Map.Entry<T, Long> e : picked.entrySet()) {
        if (e.getValue() > 0) {
          e.getKey().getInnerAd().bp = e.getValue();
        }
      }
      logMap.put("delay", System.currentTimeMillis() - start);
      TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_LUA_EXECUTE_SUCCESS, logMap);
      return new ArrayList<>(picked.keySet());
    } catch (RuntimeException e) {
      logMap.put("delay", System.currentTimeMillis() - start);
      logMap.put("error_msg", e.getMessage());
      logMap.put("lua_debug_info", Arrays.toString(e.getStackTrace()));
      TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_LUA_EXECUTE_FAIL, logMap);
      return candidates;
    }
  }
}
