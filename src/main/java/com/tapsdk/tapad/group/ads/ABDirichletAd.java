/*
 * Base of every network's loaded ad (the "inner" ad). The loader binds it to its code bit and
 * request with init; it then carries the bidding state (bid, first and second price, win flag)
 * and builds the events reported for it. Each inner ad is wrapped by exactly one outer
 * DirichletAd, which is also the listener the network adapter reports show, click and close to.
 */
package com.tapsdk.tapad.group.ads;

import com.tapsdk.tapad.group.BiddingType;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.config.AdCodeBitConfig;
import com.tapsdk.tapad.group.entities.DirichletSdk;
import com.tapsdk.tapad.group.http.DirichletEvent;
import com.tapsdk.tapad.group.http.RequestInfo;

import java.util.Map;

public abstract class ABDirichletAd<T extends DirichletAd<T, B>, B extends ABDirichletAd<T, B>> {
  /** Key of the network's own request/track id in getMediaExtraInfo. */
  public static final String ADN_TRACK_ID = "adn_track_id";

  protected AdCodeBitConfig config;
  protected RequestInfo requestInfo;
  protected DirichletAdRequest adRequest;
  protected String trackId = "";
  protected int requestOffset;
  protected long fillTime;
  volatile long bp;
  volatile long fp;
  volatile long sp;
  volatile boolean win;
  volatile int winOffset;
  protected volatile boolean destroyed;
  private T dirichletAd;

  /**
   * Called by the loader once the network returned this ad, before it joins the pool. The bid is
   * fixed here: an RTB ad bids the network's price after rebate, any other ad its code bit's
   * after-rebate price.
   */
  public void init(AdCodeBitConfig config, RequestInfo requestInfo, DirichletAdRequest adRequest, String trackId, int requestOffset) {
    this.config = config;
    this.requestInfo = requestInfo;
    this.adRequest = adRequest;
    this.trackId = trackId == null ? "" : trackId;
    this.requestOffset = requestOffset;
    this.fillTime = System.currentTimeMillis();
    if (config.getBiddingType() == BiddingType.RTB) {
      long price;
      try {
        price = getEcpm();
      } catch (RuntimeException e) {
        price = 0;
      }
      bp = BiddingUtil.afterRebate(config, price);
    } else {
      bp = config.getAfterRebatePrice();
    }
  }

  /** The outer ad wrapping this one, created on first use. */
  public final synchronized T getDirichletAd() {
    if (dirichletAd == null) {
      dirichletAd = newDirichletAd();
    }
    return dirichletAd;
  }

  /** Receives the network's callbacks for this ad. */
  public T getListener() {
    return getDirichletAd();
  }

  protected abstract T newDirichletAd();

  public abstract boolean isValid();

  protected abstract Map<String, Object> getMediaExtraInfo();

  /** The network's own price (ecpm) for this ad. */
  protected abstract long getEcpm();

  public abstract void innerWin(long winPrice, long secondPrice, String adnName);

  public abstract void innerLoss(long winPrice, String adnName, String reason);

  public void destroy() {
    destroyed = true;
  }

  public AdCodeBitConfig getConfig() {
    return config;
  }

  public RequestInfo getRequestInfo() {
    return requestInfo;
  }

  public String getTrackId() {
    return trackId;
  }

  public long getBp() {
    return bp;
  }

  public String getAdnTrackId() {
    try {
      Map<String, Object> extra = getMediaExtraInfo();
      Object id = extra == null ? null : extra.get(ADN_TRACK_ID);
      return id == null ? "" : String.valueOf(id);
    } catch (RuntimeException e) {
      return "";
    }
  }

  /** An event of the given type for this ad, with its request, code bit and prices filled in. */
  public DirichletEvent buildEvent(DirichletSdk.EventType type) {
    long now = System.currentTimeMillis();
    return new DirichletEvent.Builder()
        .withRequestId(requestInfo.getRequestId())
        .withTrackId(trackId)
        .withRequestTime(requestInfo.getRequestTime())
        .withStartRequestTime(requestInfo.getRequestTime())
        .withRequestOffset(requestOffset)
        .withWinOffset(winOffset)
        .withGroupId(requestInfo.getGroupId())
        .withMediaId(requestInfo.getMediaId())
        .withSpaceId(requestInfo.getSpaceId())
        .withNetworkSpaceId(config.getNetworkSpaceId())
        .withNetworkType(config.getAdNetworkType())
        .withEventType(type)
        .withIsFill(true)
        .withPrice(config.getBiddingType() == BiddingType.RTB ? BiddingUtil.toNetworkPrice(config, bp) : config.getPrice())
        .withRebate(config.getRebate())
        .withLuaPrice(bp)
        .withFillTime(fillTime)
        .withEventTime(now)
        .withAdnTrackId(getAdnTrackId())
        .withMinaId(adRequest == null ? 0 : adRequest.minaId)
        .withSiriusDecisionContext(requestInfo.getSiriusDecisionContext())
        .build();
  }
}
