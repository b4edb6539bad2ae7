/*
 * Base of a network's loader for one code bit. AdsLoadRunnable builds it by reflection with the
 * no-argument constructor, binds it with init and runs it on a pool thread. run asks the group's
 * bridge whether the code bit is still worth loading, then calls the adapter's loadAd and waits
 * for its answer up to the code bit's timeout, and ends on the bridge however the wait ended. An
 * answer that comes later is still recorded: filled inner ads are bound to the request and join
 * the pool, and a fill or no-fill event is stored for the request's fill report. Loaders order by
 * price, highest first, which is the waterfall order.
 */
package com.tapsdk.tapad.group;

import android.content.Context;

import com.tapsdk.tapad.group.ads.ABDirichletAd;
import com.tapsdk.tapad.group.ads.AdsPool;
import com.tapsdk.tapad.group.ads.DirichletAd;
import com.tapsdk.tapad.group.config.AdCodeBitConfig;
import com.tapsdk.tapad.group.config.DirichletSdkImpl;
import com.tapsdk.tapad.group.entities.DirichletSdk;
import com.tapsdk.tapad.group.http.DirichletEventHelper;
import com.tapsdk.tapad.group.http.RequestInfo;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AdLoadRunnable<T extends DirichletAd<T, B>, B extends ABDirichletAd<T, B>> implements Runnable, Comparable<AdLoadRunnable<T, B>> {
    protected Context context;
    protected AdCodeBitConfig config;
    protected AdsLoadRunnable<T, B>.LoadBridge loadBridge;
    protected AdsPool<T, B> adsPool;
    protected DirichletAdRequest adRequest;
    protected RequestInfo requestInfo;
    /**
     * Set once run has ended on the bridge; tryFinishWaterfall skips completed loaders.
     */
    final AtomicBoolean complete = new AtomicBoolean(false);
    /**
     * Set by the adapter's first answer; later answers are ignored.
     */
    private final AtomicBoolean answered = new AtomicBoolean(false);

    public void init(Context context, AdCodeBitConfig config, AdsLoadRunnable<T, B>.LoadBridge loadBridge,
                     AdsPool<T, B> adsPool, DirichletAdRequest adRequest, RequestInfo requestInfo) {
        this.context = context;
        this.config = config;
        this.loadBridge = loadBridge;
        this.adsPool = adsPool;
        this.adRequest = adRequest;
        this.requestInfo = requestInfo;
    }

    /**
     * Starts the network's load; the adapter answers through listener, from any thread.
     */
    protected abstract void loadAd(Context context, DirichletAdRequest adRequest, IAdIpc.IAdLoadListener<B> listener);

    public AdCodeBitConfig getConfig() {
        return config;
    }

    /**
     * The network's protocol number, as status events carry it.
     */
    public int getAdNetworkType() {
        return config.getAdNetworkType().getValue();
    }

    @Override
    public int compareTo(AdLoadRunnable<T, B> other) {
        return Long.compare(other.config.getAfterRebatePrice(), config.getAfterRebatePrice());
    }

    @Override
    public void run() {
        // Every needRun call is matched by one loadEnd, whether the bridge lets the load run or not.
        if (!loadBridge.needRun(config)) {
            complete.set(true);
            loadBridge.loadEnd();
            return;
        }
        loadBridge.pendingCompleteCount.incrementAndGet();
        DirichletEventHelper.getInstance().reportRequestFlag(requestInfo, config.getNetworkSpaceId(), config.getAdNetworkType());
        final CountDownLatch latch = new CountDownLatch(1);
        IAdIpc.IAdLoadListener<B> listener = new IAdIpc.IAdLoadListener<B>() {
            @Override
            public void onLoadSuccess(List<B> ads) {
                if (answered.compareAndSet(false, true)) {
                    onFilled(ads);
                    latch.countDown();
                }
            }

            @Override
            public void onLoadFail(int code, String msg) {
                if (answered.compareAndSet(false, true)) {
                    DirichletEventHelper.getInstance().reportUnFillEvent(requestInfo, config, System.currentTimeMillis(), 0);
                    loadBridge.loadComplete();
                    latch.countDown();
                }
            }
        };
        boolean interrupted = false;
        try {
            try {
                loadAd(context, adRequest, listener);
            } catch (Exception e) {
                listener.onLoadFail(-1, e.toString());
            }
            // A code bit without a timeout waits until the request stops its pool.
            long timeout = config.getTimeout();
            if (timeout > 0) {
                latch.await(timeout, TimeUnit.MILLISECONDS);
            } else {
                latch.await();
            }
        } catch (InterruptedException e) {
            interrupted = true;
        } finally {
            complete.set(true);
            loadBridge.loadEnd();
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Binds each inner ad to the request (its index is its track id index and request offset),
     * stores its fill event and adds its outer ad to the pool. An empty list counts as no fill.
     */
    private void onFilled(List<B> ads) {
        if (ads == null || ads.isEmpty()) {
            DirichletEventHelper.getInstance().reportUnFillEvent(requestInfo, config, System.currentTimeMillis(), 0);
            loadBridge.loadComplete();
            return;
        }
        for (int i = 0; i < ads.size(); i++) {
            B inner = ads.get(i);
            String trackId = DirichletSdkImpl.getInstance().configHelper.request.makeTrackId(config, i);
            inner.init(config, requestInfo, adRequest, trackId, i);
            DirichletEventHelper.getInstance().reportFillEvent(requestInfo, inner.buildEvent(DirichletSdk.EventType.EventType_fill));
            adsPool.addAd(inner.getDirichletAd());
        }
        loadBridge.loadComplete();
    }
}
