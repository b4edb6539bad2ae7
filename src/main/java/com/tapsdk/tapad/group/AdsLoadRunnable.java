/*
 * Runs one ad load for a single space, from the config fetch to the listener callback. run
 * requests the space config, and both response paths can lead to loadAds, which builds one loader
 * per code bit by reflection and runs the RTB and waterfall groups in parallel on thread pools.
 * Three LoadBridge objects count each group's loaders and set a finish flag once. Every finish
 * calls tryCallback, which either starts the single REVEAL loader when the pool is still empty or
 * calls callback to pick the final ads from the shared pool. Success or failure is logged with the
 * request's decision context and posted to the listener on the main thread.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tapsdk.tapad.ErrorCode;
import com.tapsdk.tapad.group.ads.ABDirichletAd;
import com.tapsdk.tapad.group.ads.AdsPool;
import com.tapsdk.tapad.group.ads.DirichletAd;
import com.tapsdk.tapad.group.config.AdCodeBitConfig;
import com.tapsdk.tapad.group.config.AdSpaceConfig;
import com.tapsdk.tapad.group.config.ConfigHelper;
import com.tapsdk.tapad.group.config.DirichletSdkImpl;
import com.tapsdk.tapad.group.config.DirichletThreadFactory;
import com.tapsdk.tapad.group.config.MediationDynamicParamManager;
import com.tapsdk.tapad.group.config.SiriusDecisionContext;
import com.tapsdk.tapad.group.constants.Constants;
import com.tapsdk.tapad.group.entities.DirichletSdk;
import com.tapsdk.tapad.group.entities.SdkCommon;
import com.tapsdk.tapad.group.http.DirichletEventHelper;
import com.tapsdk.tapad.group.http.RequestInfo;
import com.tapsdk.tapad.group.http.SpaceConfigRequestCallback;
import com.tapsdk.tapad.group.http.infos.DeviceInfo;
import com.tapsdk.tapad.group.tracking.SdkStatusEvent;
import com.tapsdk.tapad.group.tracking.TrackingManager;
import com.tapsdk.tapad.group.utils.ActivityUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * The casts of reflectively built loaders to AdLoadRunnable<T, B> cannot be checked at run time
 * because of type erasure.
 */
@SuppressWarnings("unchecked")
public class AdsLoadRunnable<T extends DirichletAd<T, B>, B extends ABDirichletAd<T, B>> implements Runnable {
    /**
     * The single REVEAL loader. It stays null when no code bit has the REVEAL bidding type, and
     * with several such code bits only the last one built is kept. tryCallback runs it only after
     * RTB and waterfall have finished and the pool is still empty.
     */
    AdLoadRunnable<T, B> revealRunnable;
    /**
     * Read once at construction. A null helper, or a helper without config, makes the constructor
     * fail the load and mark the request invalid.
     */
    ConfigHelper configHelper = DirichletSdkImpl.getInstance().configHelper;
    /**
     * Held weakly so a pending load does not keep the Activity alive. Once it is cleared, no
     * loader is built and every submission is reported as rejected.
     */
    WeakReference<Context> contextRef;
    /**
     * Set in the space-config callback, from the fresh response or, when the request fails, from
     * cached config. Loading only goes on when it is non-null.
     */
    AdSpaceConfig adSpaceConfig;
    /**
     * Replaced in the config callback with the requested space's code bits. An empty list ends the
     * load with 200001 before any loader is built.
     */
    List<AdCodeBitConfig> codeBitConfigs = new ArrayList<>();
    /**
     * Pool passed in by the caller and handed to every loader. needRun and tryFinishWaterfall read
     * its best ads, and callback picks the final list from it.
     */
    AdsPool<T, B> adsPool;
    /**
     * Stays empty when the constructor fails before makeRequestId, so those failure logs carry an
     * empty request id.
     */
    String requestId = "";
    /**
     * Only called through a Handler posted to the main looper.
     */
    private final IAdIpc.IAdsLoadListener<T> listener;
    private final DirichletAdRequest adRequest;
    private final AdType adType;

    RequestInfo requestInfo;
    /**
     * Volatile because the config callback replaces it while loader threads and getLogMap read it.
     */
    private volatile SiriusDecisionContext siriusDecisionContext = SiriusDecisionContext.empty();
    /**
     * Device-level decisions captured once in the constructor. Every later merged context starts
     * from this snapshot and falls back to it alone when a merge is invalid.
     */
    private SiriusDecisionContext siriusDeviceSnapshot = SiriusDecisionContext.empty();
    /**
     * The snapshot merged with the device fallback params, or the snapshot alone if that merge is
     * invalid. It is reused when the response context is invalid or the config request fails.
     */
    private SiriusDecisionContext siriusPreRequestContext = SiriusDecisionContext.empty();
    /**
     * Unmodifiable copy of the dynamic params taken at construction. In onSuccess, response params
     * overwrite it key by key.
     */
    private Map<String, String> siriusDeviceFallbackParams = Collections.emptyMap();
    /**
     * Captured once so every log map and the RequestInfo carry the same media id and ADN DID, even
     * after onSuccess caches a new ADN DID in DeviceInfo.
     */
    private String originMediaId = "";
    private String originAdnDid = "";

    // 执行线程池
    ThreadPoolExecutor executor;
    // 瀑布流线程池
    ThreadPoolExecutor waterfall_executor;
    // 可用
    boolean valid = true;
    // 请求开始时间
    private final long startTime = System.currentTimeMillis();


    /**
     * 控制类
     */
    AdsLoadRunnable<T, B>.LoadBridge rtb_loadBridge;
    AdsLoadRunnable<T, B>.LoadBridge waterfall_loadBridge;
    /**
     * Bridge for the single REVEAL loader. loadAds finishes it at once when there is no such
     * loader; otherwise tryCallback starts it.
     */
    AdsLoadRunnable<T, B>.LoadBridge revealBridge;

    /**
     * 广告信息
     */
    List<AdLoadRunnable<T, B>> rtb_list = new ArrayList<>();
    /**
     * Sorted in loadAds by the loaders' natural order. tryFinishWaterfall walks it in that order,
     * and the waterfall pool's priority queue uses the same ordering.
     */
    List<AdLoadRunnable<T, B>> waterfall_list = new ArrayList<>();

    /**
     * 标记
     */
    AtomicBoolean isCallback = new AtomicBoolean(false);
    /**
     * Lets at most one load_result outcome be reported per request, whichever of onLoadFail or
     * onLoadSuccess reaches it first.
     */
    private final AtomicBoolean experimentTerminalOutcomeReported = new AtomicBoolean(false);
    /**
     * Set when the request fill event is sent, so callback and loadComplete cannot send it twice.
     */
    AtomicBoolean sendFillEvent = new AtomicBoolean(false);


    /**
     * Maps a load error code to an outcome label. Only 200002, which callback uses when there are
     * no code bits or no filled ads, counts as no_fill; 200001 and -1 count as error.
     */
    public static String canonicalLoadResultForErrorCode(int code) {
        return code == ErrorCode.NO_AD.code ? "no_fill" : "error";
    }

    /**
     * Tracks one bidding group (RTB, WATERFALL or REVEAL). loadSize counts loaders still due to
     * end, runningCount counts needRun calls not yet matched by loadEnd, pendingCompleteCount
     * counts started loads not yet answered through loadComplete, and isFinish flips only once.
     * Loaders call its synchronized methods from their own threads.
     */
    public class LoadBridge {
        AdsPool<T, B> curAds;
        AtomicInteger runningCount;
        AtomicInteger loadSize;
        AtomicInteger pendingCompleteCount;
        private long startTime;
        private final AtomicBoolean isFinish;
        private final BiddingType biddingType;

        /**
         * Private, so only the outer constructor builds bridges, one per bidding type. startTime
         * stays 0 until start runs, and a group that never started logs no completion event.
         */
        private LoadBridge(BiddingType t) {
            isFinish = new AtomicBoolean(false);
            curAds = new AdsPool<>();
            runningCount = new AtomicInteger(0);
            loadSize = new AtomicInteger(0);
            pendingCompleteCount = new AtomicInteger(0);
            startTime = 0;
            biddingType = t;
        }


        // 线程调用
        public synchronized boolean needRun(AdCodeBitConfig config) {
            // runningCount is raised before the finish check, so every call counts, refused or not.
            // loadEnd lowers it and calls tryCallback only once it is back at zero.
            runningCount.addAndGet(1);
            if (isFinish.get()) {
                return false;
            }
            int count = adSpaceConfig.getAdsCount();
            List<T> list = adsPool.getAds(count);

            // A waterfall code bit is skipped, and its whole group finished, when the pool already
            // holds the space's ad count and the last of those ads bids at least this code bit's
            // price. Example: count 2, pool returns bp 900 and 500, price 400 gives 500 >= 400, so
            // waterfall stops; at price 600 it runs.
            if (config.getBiddingType() == BiddingType.WATERFALL && list.size() >= count && list.get(list.size() - 1).getBp() >= config.getAfterRebatePrice()) {
                setFinish();
                return false;
            }
            return true;
        }

        // 线程调用
        public synchronized void loadEnd() {
            // Each end lowers loadSize, and the last one finishes the group. When every needRun
            // caller has also ended on a finished group, tryCallback is tried again.
            if (loadSize.decrementAndGet() == 0) {
                setFinish();
            }

            if (runningCount.decrementAndGet() == 0 && isFinish.get()) {
                tryCallback();
            }
        }

        // 线程调用
        public synchronized void loadComplete() {
            // When the counter reaches zero on a finished group, the fill event is attempted.
            // trySendRequestFillEvent still requires the overall callback to have run.
            if (pendingCompleteCount.decrementAndGet() == 0 && isFinish.get()) {
                trySendRequestFillEvent();
            }
        }

        /**
         * Called when RTB finishes after having started. Only the first waterfall loader in list
         * order that has not completed is inspected: if its price is above the bp of the last ad
         * the pool returns, waterfall continues; otherwise the waterfall group is finished.
         * Example: count 1, pool bp 800, first pending price 700 finishes waterfall; price 900
         * lets it run.
         */
        private void tryFinishWaterfall() {
            int count = adSpaceConfig.getAdsCount();
            List<T> list = adsPool.getAds(count);
            if (list.size() >= count) {
                long bp = list.get(list.size() - 1).getBp();
                for (AdLoadRunnable<T, B> runnable : waterfall_list) {
                    if (runnable.complete.get()) {
                        continue;
                    }
                    if (runnable.getConfig().getAfterRebatePrice() > bp) {
                        break;
                    } else {
                        waterfall_loadBridge.setFinish();
                    }
                    break;
                }
            }


        }

        // 线程调用
        private void start() {
            // loadSize is the number of loaders this group expects: the list size for RTB and
            // waterfall, and 1 for REVEAL when a reveal loader exists. With zero, the group
            // finishes at once and, because startTime stays 0, logs no start or complete event.
            BiddingType t = biddingType;
            if (t == BiddingType.RTB) {
                loadSize.set(rtb_list.size());
            } else if (t == BiddingType.WATERFALL) {
                loadSize.set(waterfall_list.size());
            } else if (t == BiddingType.REVEAL && revealRunnable != null) {
                loadSize.set(1);
            }

            if (loadSize.get() == 0) {
                setFinish();
                return;
            }

            startTime = System.currentTimeMillis();

            if (t == BiddingType.RTB) {
                TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_RTB_START, getLogMap());


            } else if (t == BiddingType.REVEAL) {
                TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_REVEAL_START, getLogMap());

            } else if (t == BiddingType.WATERFALL) {
                TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_WATERFALL_START, getLogMap());

            }
        }

        // 线程调用
        private void setFinish() {
            // compareAndSet makes the finish happen once per bridge, whichever thread arrives
            // first. tryCallback runs before the completion event is logged.
            if (isFinish.compareAndSet(false, true)) {

                tryCallback();
                if (startTime != 0) {
                    BiddingType t = biddingType;
                    Map<String, Object> logMap = getLogMap();
                    // Milliseconds from start to this first finish.
                    logMap.put("delay", System.currentTimeMillis() - startTime);

                    if (t == BiddingType.RTB) {
                        TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_RTB_COMPLETE, logMap);


                    } else if (t == BiddingType.WATERFALL) {
                        TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_WATERFALL_COMPLETE, logMap);

                    } else if (t == BiddingType.REVEAL) {
                        TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_REVEAL_COMPLETE, logMap);
                    }
                    // An RTB finish may end the waterfall early when RTB has already filled the
                    // pool above the next pending waterfall price.
                    if (biddingType == BiddingType.RTB) {
                        tryFinishWaterfall();
                    }
                }
            }
        }
    }

    /**
     * Builds the three bridges and a cached executor with zero core threads, no maximum and a
     * SynchronousQueue. Each submitted task gets an idle or new thread, idle threads end after 60
     * seconds, and AbortPolicy throws RejectedExecutionException once the pool is shut down.
     * Uninitialised config, a non-Activity context or a dead Activity fail the load here and set
     * valid to false, which makes run do nothing.
     */
    public AdsLoadRunnable(Context context, AdType adType, DirichletAdRequest adRequest, IAdIpc.IAdsLoadListener<T> listener, AdsPool<T, B> adsPool) {
        this.rtb_loadBridge = new LoadBridge(BiddingType.RTB);
        this.waterfall_loadBridge = new LoadBridge(BiddingType.WATERFALL);
        this.revealBridge = new LoadBridge(BiddingType.REVEAL);
        this.listener = listener;
        this.adType = adType;
        this.adRequest = adRequest;
        this.executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue(), new DirichletThreadFactory("dirichlet_rtb"), new ThreadPoolExecutor.AbortPolicy());
        if (configHelper == null || configHelper.config == null) {
            onLoadFail(-1, "请初始化 sdk");
            valid = false;
        } else if (context instanceof Activity) {
            if (!ActivityUtil.isActivityNotAlive((Activity) context)) {
                DirichletSdkImpl.minaId = adRequest.minaId;
                this.contextRef = new WeakReference<>(context);

                this.adsPool = adsPool;

                // Built from the media id and space id. It tags every log map and the registered
                // decisions.
                requestId = configHelper.request.makeRequestId(DirichletSdkImpl.getInstance().mMediaId, adRequest.spaceId + "");


                originMediaId = String.valueOf(DirichletSdkImpl.getInstance().mMediaId);
                try {
                    originAdnDid = DeviceInfo.newInstance().getAdnDid();
                } catch (Throwable ignored) {
                    originAdnDid = "";
                }
                // Decision context before the network request: the device snapshot merged with the
                // current dynamic params, or just the snapshot if that merge is invalid. It is
                // registered under the request id.
                siriusDeviceSnapshot = TrackingManager.getInstance().snapshotSiriusDeviceDecisions();
                siriusDeviceFallbackParams = Collections.unmodifiableMap(new LinkedHashMap<>(MediationDynamicParamManager.getInstance().getAllParams()));
                SiriusDecisionContext fallbackParamsContext = SiriusDecisionContext.fromParams(new LinkedHashMap<>(siriusDeviceFallbackParams));
                siriusPreRequestContext = siriusDeviceSnapshot.merge(fallbackParamsContext);
                if (!siriusPreRequestContext.isValid()) {
                    siriusPreRequestContext = siriusDeviceSnapshot;
                }
                siriusDecisionContext = siriusPreRequestContext;
                TrackingManager.getInstance().registerSiriusDecisions(requestId, siriusDecisionContext);


                Map<String, Object> logMap = getLogMap();
                logMap.put("width", adRequest.expressViewAcceptedWidth);
                logMap.put("height", adRequest.expressViewAcceptedHeight);
                TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_AD_LOAD, logMap);
            } else {
                onLoadFail(-1, "activity已被销毁");
                valid = false;
            }
        } else {
            onLoadFail(-1, "context 必须是 Activity");
            valid = false;
        }
    }

    /**
     * Returns a new mutable map on each call so callers can add their own keys. Its fields come
     * from the current decision context, so values logged before and after the config response can
     * differ.
     */
    private Map<String, Object> getLogMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("ad_space_type", adType.getName());
        map.put("ad_request_id", requestId);
        map.put("ad_space_id", adRequest.spaceId);
        map.put("media_id", originMediaId);
        map.put("adn_did", originAdnDid);
        siriusDecisionContext.addOriginTelemetryFields(map);
        return map;
    }

    /**
     * 提交任务；context 已被回收或线程池抛出 RejectedExecutionException 时上报事件
     *
     * @return 任务未能提交时返回 true
     */
    private boolean hasCatchExecutorException(ThreadPoolExecutor executor, Runnable runnable, String group_tag, int position) {
        // When the Activity is gone, nothing is submitted. Loader details are added only when the
        // refused task is an AdLoadRunnable; the coordinator tasks from loadAds carry only the
        // group tag.
        Map<String, Object> logMap = getLogMap();
        boolean hasException = false;
        if (contextRef.get() != null) {
            try {
                executor.execute(runnable);
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
                hasException = true;
                logMap.put("error_code", -1);
                logMap.put("error_msg", e.getMessage());
                logMap.put("error_stack_trace", Arrays.toString(e.getStackTrace()));
                logMap.put("extra", group_tag);
                logMap.put("offset", position);
                try {
                    if (runnable instanceof AdLoadRunnable) {
                        AdLoadRunnable adLoadRunnable = (AdLoadRunnable) runnable;
                        logMap.put("ad_network_type", adLoadRunnable.getAdNetworkType());
                        logMap.put("ad_codebit_id", adLoadRunnable.getConfig().getNetworkSpaceId());
                        logMap.put("bidding_type", adLoadRunnable.getConfig().getBiddingType().name());
                    }
                } catch (Exception ignore) {
                }

            }
        } else {
            hasException = true;
            logMap.put("error_code", -1);
            logMap.put("error_msg", "context 已被回收，无法继续加载广告");
        }
        if (hasException) {
            TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_ADS_LOAD_REJECT, logMap);
        }
        return hasException;
    }

    /**
     * Creates one loader per code bit by reflection. The class name is the network's package from
     * configHelper, then ".Tap", the network type name, the ad type name and "LoadRunnable". Each
     * loader is initialised with the bridge for its bidding type and added to the matching group;
     * any type other than REVEAL or WATERFALL goes to RTB. Nothing is built when the Activity is
     * gone.
     */
    private void initAdsRunnable() {
        Context context;
        if ((context = contextRef.get()) != null) {

            for (AdCodeBitConfig config : codeBitConfigs) {
                AdNetworkType type = config.getAdNetworkType();
                String packageName = configHelper.getAdNetworkPackageMap().get(type);
                String className = packageName + ".Tap" + type.getName() + adType.getName() + "LoadRunnable";
                Map<String, Object> logMap = new HashMap<>();
                logMap.put("ad_type", config.getAdType().getName());
                logMap.put("ad_request_id", requestId);
                logMap.put("ad_space_id", adRequest.spaceId);
                logMap.put("ad_codebit_id", config.getNetworkSpaceId());
                logMap.put("ad_network_type", type.getValue());
                logMap.put("price", config.getAfterRebatePrice());
                logMap.put("bidding_type", config.getBiddingType().name());
                logMap.put("ad_space_type", adType.name());
                requestInfo.addSiriusTelemetryFields(logMap);
                try {
                    // Missing classes and failing constructors are logged as build failures with
                    // code 3006, and the code bit is skipped. LinkageError needs its own catch
                    // because it is not an Exception.
                    Class<?> clazz = Class.forName(className);
                    Object object = clazz.newInstance();
                    if (object instanceof AdLoadRunnable) {
                        if (config.getBiddingType() == BiddingType.REVEAL) {
                            revealRunnable = (AdLoadRunnable<T, B>) object;
                            revealRunnable.init(context, config, revealBridge,
                                    adsPool, adRequest, requestInfo);
                        } else if (config.getBiddingType() == BiddingType.WATERFALL) {
                            AdLoadRunnable<T, B> runnable = (AdLoadRunnable<T, B>) object;
                            runnable.init(context, config, waterfall_loadBridge,
                                    adsPool, adRequest,
                                    requestInfo);

                            waterfall_list.add(runnable);
                        } else {
                            AdLoadRunnable<T, B> runnable = (AdLoadRunnable<T, B>) object;
                            runnable.init(context, config, rtb_loadBridge,
                                    adsPool, adRequest, requestInfo);
                            rtb_list.add(runnable);
                        }
                    }
                    TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_AD_CODEBIT_BUILD_SUCCESS, logMap);

                } catch (Exception e) {
                    e.printStackTrace();
                    logMap.put("error_code", Constants.SDK_AD_LOAD_ERROR_CODE);
                    logMap.put("error_msg", e.getMessage());
                    TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_AD_CODEBIT_BUILD_FAIL, logMap);
                } catch (LinkageError e) {
                    logMap.put("error_code", Constants.SDK_AD_LOAD_ERROR_CODE);
                    logMap.put("error_msg", e.toString());
                    TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_AD_CODEBIT_BUILD_FAIL, logMap);
                }

            }
        }
    }


    /**
     * Builds the RequestInfo shared by all loaders. Code bit ids and network types are parallel
     * lists in code bit order. It must run before initAdsRunnable, which passes requestInfo to
     * every loader.
     */
    private void initRequestInfo() {
        ArrayList<String> codeIdList = new ArrayList<>();
        ArrayList<AdNetworkType> typeList = new ArrayList<>();
        for (AdCodeBitConfig config : codeBitConfigs) {
            codeIdList.add(config.getNetworkSpaceId());
            typeList.add(config.getAdNetworkType());
        }
        requestInfo = new RequestInfo.Builder()
                .withMediaId(Long.parseLong(originMediaId))
                .withAdnDid(originAdnDid)
                .withSpaceId(adSpaceConfig.getSpaceId())
                .withRequestId(requestId)
                .withGroupId(adSpaceConfig.getGroupId())
                .withCodeIdList(codeIdList)
                .withTypeList(typeList)
                .withAdType(adType)
                .withSiriusDecisionContext(siriusDecisionContext)
                .build();
    }

    // 线程调用
    private void loadAds() {
        // The order matters: build requestInfo and the loaders, sort, then finish the empty
        // groups. Finishing empty groups lets tryCallback proceed; with no loaders at all, the
        // waterfall finish reaches callback, which fails with 200002.
        initRequestInfo();
        initAdsRunnable();

        // The waterfall list is sorted by the loaders' natural order, which tryFinishWaterfall and
        // the waterfall priority queue also follow.
        Collections.sort(waterfall_list);

        if (rtb_list.isEmpty()) {
            rtb_loadBridge.setFinish();
        }
        if (waterfall_list.isEmpty()) {
            waterfall_loadBridge.setFinish();
        }
        // With no REVEAL loader, the reveal group counts as finished, so tryCallback never waits
        // on it.
        if (revealRunnable == null) {
            revealBridge.setFinish();
        }
        if (rtb_list.isEmpty() && waterfall_list.isEmpty() && revealRunnable == null) {
            return;
        }


        // RTB and waterfall each get a coordinator task on the shared executor, so both groups run
        // in parallel. If a submission fails, that group is finished so the request can still
        // complete.
        if (!rtb_list.isEmpty()) {
            boolean hasException = hasCatchExecutorException(executor, new Runnable() {
                @Override
                public final void run() {
                    loadRTBAds();
                }
            }, "加载实时竞价广告", 0);
            if (hasException) {
                rtb_loadBridge.setFinish();
            }
        }

        if (!waterfall_list.isEmpty()) {
            boolean hasException = hasCatchExecutorException(executor, new Runnable() {
                @Override
                public final void run() {
                    loadWaterfallAds();
                }
            }, "加载瀑布流广告", 0);
            if (hasException) {
                waterfall_loadBridge.setFinish();
            }
        }
    }

    // 线程调用
    private void loadRTBAds() {
        // Starts the group, then submits every RTB loader to the same executor. Each failed
        // submission counts as an ended loader, and the last one finishes the group.
        rtb_loadBridge.start();
        boolean interrupted = false;
        for (int i = 0; i < rtb_list.size(); i++) {
            AdLoadRunnable<T, B> runnable = rtb_list.get(i);
            boolean hasException = hasCatchExecutorException(executor, runnable, "1", i);
            if (hasException) {
                if (rtb_loadBridge.loadSize.decrementAndGet() == 0) {
                    rtb_loadBridge.setFinish();
                }
            }
        }
        // Waits up to the RTB timeout. This task runs on executor itself, so awaitTermination
        // cannot succeed while it runs and returns false at the timeout, which ends the loop. An
        // interrupt, such as the one from shutdownNow in callback, subtracts the elapsed time and
        // rechecks isFinish. Example: a 3000 ms timeout interrupted after 1200 ms leaves 1800 ms.
        long remainingTime = adSpaceConfig.getRtbTimeout();
        long lastTime = System.currentTimeMillis();
        try {
            while (remainingTime > 0 && !rtb_loadBridge.isFinish.get()) {
                try {
                    if (!executor.awaitTermination(remainingTime, TimeUnit.MILLISECONDS)) {
                        break;
                    }
                } catch (InterruptedException e) {
                    interrupted = true;
                }
                long now = System.currentTimeMillis();
                remainingTime -= now - lastTime;
                lastTime = now;
            }
        } finally {
            // However the wait ended, the RTB group is finished, and a caught interrupt is
            // restored on the pool thread.
            rtb_loadBridge.setFinish();
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // 线程调用
    private void loadWaterfallAds() {
        waterfall_loadBridge.start();
        // Fixed pool of getConcurrentCount threads. The first loaders start at once, and the rest
        // wait in a PriorityBlockingQueue that hands them out in their natural order rather than
        // submission order.
        waterfall_executor = new ThreadPoolExecutor(adSpaceConfig.getConcurrentCount(), adSpaceConfig.getConcurrentCount(), 60L, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(), new DirichletThreadFactory("dirichlet_waterfall"), new ThreadPoolExecutor.AbortPolicy());
        for (int i = 0; i < waterfall_list.size(); i++) {
            AdLoadRunnable<T, B> runnable = waterfall_list.get(i);
            boolean hasException = hasCatchExecutorException(waterfall_executor, runnable, "2", i);
            if (hasException) {
                if (waterfall_loadBridge.loadSize.decrementAndGet() == 0) {
                    waterfall_loadBridge.setFinish();
                }
            }
        }
        // shutdown lets queued loaders still run but accepts no new ones, so awaitTermination can
        // return true once they all end.
        waterfall_executor.shutdown();
        long waterfallTimeout = adSpaceConfig.getWaterfallTimeout();
        long lastTime = System.currentTimeMillis();
        boolean interrupted = false;
        try {
            // Only a completed wait subtracts elapsed time. The loop leaves at the waterfall
            // timeout, once the group is finished, or when a wait times out.
            while (waterfallTimeout > 0 && !waterfall_loadBridge.isFinish.get()) {
                try {
                    if (!waterfall_executor.awaitTermination(waterfallTimeout, TimeUnit.MILLISECONDS)) {

                        break;
                    }
                    long now = System.currentTimeMillis();
                    waterfallTimeout -= now - lastTime;
                    lastTime = now;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            // The waterfall group is finished however the wait ended, and a caught interrupt is
            // restored.
            waterfall_loadBridge.setFinish();
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }


    // 线程调用
    private void onLoadFail(int code, String msg) {

        // Reports the failure once as the experiment outcome and as a status event with the delay
        // since construction, then posts the listener call to the main thread. It can run from the
        // constructor, so requestId and media id may still be empty in the log.
        Map<String, Object> logMap = getLogMap();
        logMap.put("error_code", code);
        logMap.put("error_msg", msg);
        logMap.put("delay", System.currentTimeMillis() - startTime);
        reportTerminalExperimentOutcome(canonicalLoadResultForErrorCode(code), code, logMap);
        TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_ADS_ON_LOAD_FAIL, logMap);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                listener.onLoadFail(code, msg);
            }
        });
    }

    // 线程调用
    private void onLoadSuccess(final List<T> ads) {

        // Same reporting as onLoadFail with the result filled. The listener receives the ads list
        // on the main thread.
        Map<String, Object> logMap = getLogMap();
        logMap.put("delay", System.currentTimeMillis() - startTime);
        reportTerminalExperimentOutcome("filled", null, logMap);
        TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_ADS_ON_LOAD_SUCCESS, logMap);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                listener.onLoadSuccess(ads);
            }
        });
    }

    /**
     * Only the first caller reports; later calls return. The base map is copied so result and
     * load_latency_ms stay out of the caller's status event. Latency is clamped at zero in case
     * the clock moved back.
     */
    private void reportTerminalExperimentOutcome(String result, Integer errorCode, Map<String, Object> base) {
        if (!experimentTerminalOutcomeReported.compareAndSet(false, true)) {
            return;
        }
        Map<String, Object> fields = base == null ? getLogMap() : new HashMap<>(base);
        fields.put("result", result);
        long latency = System.currentTimeMillis() - startTime;
        fields.put("load_latency_ms", Math.max(0L, latency));
        if (errorCode != null) {
            fields.put("error_code", errorCode);
        }
        TrackingManager.getInstance().reportExperimentOutcome("load_result", fields);
    }

    /**
     * shutdownNow interrupts running loaders and coordinator tasks and makes later submissions
     * throw, which hasCatchExecutorException reports as rejects.
     */
    private void shutDownExecutor() {
        if (executor != null) {
            executor.shutdownNow();
        }
        if (waterfall_executor != null) {
            waterfall_executor.shutdownNow();
        }
    }

    // 线程调用
    private void callback() {
        // Executors are stopped before the once-only guard, so every call stops loading even when
        // the result was already delivered. Inside the guard, the fill event is tried first. With
        // no loaders, the load fails with 200002; otherwise the pool picks the final ads, and an
        // empty pick also fails with 200002.
        shutDownExecutor();
        if (isCallback.compareAndSet(false, true)) {
            trySendRequestFillEvent();
            if (rtb_list.isEmpty() && waterfall_list.isEmpty() && revealRunnable == null) {
                onLoadFail(ErrorCode.NO_AD.code, TrackingManager.getInstance().getSessionId() + "," + requestId + ", 无合理代码位");
                return;
            }

            List<T> ads = adsPool.pollAdsFromLua(requestInfo, adSpaceConfig, codeBitConfigs);


            if (ads.isEmpty()) {
                onLoadFail(ErrorCode.NO_AD.code, TrackingManager.getInstance().getSessionId() + "," + requestId + ", 无填充广告");
            } else {
                onLoadSuccess(ads);
            }
        }
    }


    // 线程调用
    private synchronized void tryCallback() {
        // Synchronized on the outer instance, so bridges finishing on different threads decide one
        // at a time. Once RTB and waterfall have both finished: if reveal has finished, deliver;
        // if the pool is empty and a reveal loader exists, start it on a new thread whose finish
        // calls back here; otherwise deliver without running reveal.
        if (rtb_loadBridge.isFinish.get() && waterfall_loadBridge.isFinish.get()) {
            if (revealBridge.isFinish.get()) {
                callback();
            } else if (adsPool.isEmpty() && revealRunnable != null) {
                // Reveal starts once, and only while nothing has been delivered; a later call
                // leaves it to the reveal finish.
                if (revealBridge.startTime != 0 || isCallback.get()) {
                    return;
                }
                revealBridge.start();
                new Thread(revealRunnable).start();
            } else {
                callback();
            }
        }
    }

    @Override
    public void run() {
        // Does nothing after a failed constructor. Otherwise it requests config for the one
        // requested space.
        if (!valid) {
            return;
        }
        TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_SDK_SPACE_CONFIG_REQUEST, getLogMap());
        configHelper.requestSpaceConfig(Collections.singletonList(Long.valueOf(adRequest.spaceId)), adRequest.minaId, requestId, new SpaceConfigRequestCallback.SpaceConfigListener() {
            // Start time of the config request, used for the delay field of the success or failure
            // event.
            final long requestStartTime = System.currentTimeMillis();

            @Override
            public final void onSuccess(DirichletSdk.SpaceConfigResponse spaceConfigResponse) {
                // In fullParamsView, response params override the device fallback params.
                // responseParams alone form the context stored with the space config.
                Map<String, String> rawResponseParams = spaceConfigResponse.hasSdkDynamicParams()
                        ? spaceConfigResponse.getSdkDynamicParams().getParamsMap()
                        : Collections.emptyMap();
                LinkedHashMap<String, String> responseParams = new LinkedHashMap<>(rawResponseParams);
                Map<String, String> fullParamsView = new LinkedHashMap<>(siriusDeviceFallbackParams);
                fullParamsView.putAll(responseParams);
                Map<String, String> cachedResponseParams = new HashMap<>(responseParams);
                // 任一参数带有 "_sirius" 元数据，或该广告位已标记为按请求隔离时，视为按请求隔离的实验
                boolean requestScopedExperiment = cachedResponseParams.entrySet().stream().anyMatch(entry -> {
                    String value = entry.getValue();
                    if (value == null) return false;
                    // Only values that start with { after trimming are inspected. Valid JSON needs
                    // a top-level _sirius key, and unparsable text falls back to a search for the
                    // quoted key.
                    String trimmed = value.trim();
                    if (!trimmed.startsWith("{")) return false;
                    try {
                        JSONObject object = new JSONObject(trimmed);
                        return object.has("_sirius");
                    } catch (Exception ignored) {
                        return trimmed.contains("\"_sirius\"");
                    }
                }) || configHelper.isRequestScopedSpaceConfig(adRequest.spaceId);

                SiriusDecisionContext mergedDecisionContext =
                        SiriusDecisionContext.fromParams(fullParamsView);
                SiriusDecisionContext responseDecisionContext =
                        SiriusDecisionContext.fromParams(cachedResponseParams);
                String contextDropReason = "";
                // An invalid merged context falls back to the pre-request context and records a
                // drop reason. An invalid response context is replaced by an empty one.
                if (!mergedDecisionContext.isValid()) {
                    mergedDecisionContext = siriusPreRequestContext;
                    contextDropReason = "invalid_or_oversized_response_context";
                }
                if (!responseDecisionContext.isValid()) {
                    responseDecisionContext = SiriusDecisionContext.empty();
                }
                // 更新 ADN DID
                SdkCommon.AdnDevice adnDevice = spaceConfigResponse.getAdnDevice();
                if (adnDevice != null) {
                    if (!TextUtils.isEmpty(adnDevice.getAdnDid())) {
                        DeviceInfo.newInstance().cacheAdnDid(adnDevice.getAdnDid());
                    }
                }
                boolean targetSpacePresent = false;
                // A request-scoped response that lacks the requested space fails with 200001
                // instead of falling back to config cached from an earlier request.
                for (DirichletSdk.AdSpaceBitConfig spaceBitConfig : spaceConfigResponse.getConfigListList()) {
                    if (String.valueOf(adRequest.spaceId).equals(spaceBitConfig.getSpaceId())) {
                        targetSpacePresent = true;
                        break;
                    }
                }
                if (!targetSpacePresent && (responseDecisionContext.isRequestScoped() || requestScopedExperiment)) {
                    onLoadFail(ErrorCode.SPACE_CONFIG_EMPTY.code,
                            TrackingManager.getInstance().getSessionId() + "," + requestId
                                    + ", request-scoped experiment response has no current space config");
                    return;
                }
                // The final context is the device snapshot merged with the merged params. On
                // conflict or overflow only the snapshot is kept, the drop reason is overwritten,
                // and the result is registered again under the request id.
                siriusDecisionContext = siriusDeviceSnapshot.merge(mergedDecisionContext);
                if (!siriusDecisionContext.isValid()) {
                    siriusDecisionContext = siriusDeviceSnapshot;
                    contextDropReason = "device_request_context_conflict_or_overflow";
                }
                TrackingManager.getInstance().registerSiriusDecisions(requestId, siriusDecisionContext);
                SiriusDecisionContext storedResponseContext = requestScopedExperiment
                        ? responseDecisionContext.withRequestScopedIsolation()
                        : responseDecisionContext;
                // Config is stored first and then read back, so adSpaceConfig and codeBitConfigs
                // reflect configHelper's view of the space rather than the raw response.
                configHelper.updateSpaceConfig(spaceConfigResponse, adRequest.minaId, adType, storedResponseContext); // 更新配置
                adSpaceConfig = configHelper.getAdSpaceConfig(adRequest.spaceId);
                codeBitConfigs = configHelper.getAdCodeBitConfigs(adRequest.spaceId);
                // A missing space config or an empty code bit list ends the load with 200001.
                // Otherwise the success event, with any drop reason, is logged before loadAds.
                if (codeBitConfigs.isEmpty() || adSpaceConfig == null) {
                    onLoadFail(ErrorCode.SPACE_CONFIG_EMPTY.code, TrackingManager.getInstance().getSessionId() + "," + requestId + ", " + "广告位配置为空，无子代码位");
                } else {


                    Map<String, Object> logMap = getLogMap();
                    logMap.put("code_bit_count", codeBitConfigs.size());
                    logMap.put("delay", System.currentTimeMillis() - requestStartTime);
                    if (!contextDropReason.isEmpty()) {
                        logMap.put("sirius_context_dropped", true);
                        logMap.put("sirius_context_drop_reason", contextDropReason);
                    }
                    TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_SDK_SPACE_CONFIG_REQUEST_SUCCESS, logMap);


                    loadAds();
                }
            }

            @Override
            public final void onFail(Exception e) {
                // Request-scoped spaces fail immediately rather than reuse cached config. Other
                // spaces fall back to the pre-request context and to whatever config configHelper
                // still holds.
                if (configHelper.isRequestScopedSpaceConfig(adRequest.spaceId)) {
                    onLoadFail(ErrorCode.SPACE_CONFIG_EMPTY.code,
                            TrackingManager.getInstance().getSessionId() + "," + requestId
                                    + ", request-scoped experiment config cannot reuse a previous request");
                    return;
                }
                siriusDecisionContext = siriusPreRequestContext;

                codeBitConfigs = configHelper.getAdCodeBitConfigs(adRequest.spaceId);
                adSpaceConfig = configHelper.getAdSpaceConfig(adRequest.spaceId);
                Map<String, Object> logMap = getLogMap();
                logMap.put("error_code", Constants.SDK_AD_LOAD_ERROR_CODE);
                logMap.put("error_msg", e.getMessage());
                logMap.put("error_stack_trace", Arrays.toString(e.getStackTrace()));
                logMap.put("delay", System.currentTimeMillis() - requestStartTime);
                TrackingManager.getInstance().reportStatusEvent(SdkStatusEvent.DIRICHLET_SDK_SPACE_CONFIG_REQUEST_FAIL, logMap);

                // 本地没有缓存
                if (codeBitConfigs.isEmpty() || adSpaceConfig == null) {
                    // The cached fallback needs both a space config and at least one code bit.
                    // Otherwise the load fails with 200001 and the request error message.
                    onLoadFail(ErrorCode.SPACE_CONFIG_EMPTY.code, TrackingManager.getInstance().getSessionId() + "," + requestId + "," + e.getMessage());
                    return;
                }
                loadAds();
            }
        });
    }

    /**
     * Sends the request fill event once, only after callback has run and both the RTB and
     * waterfall groups have finished; the reveal group is not checked. It is called from callback
     * and from each bridge's loadComplete.
     */
    public void trySendRequestFillEvent() {
        if (isCallback.get() && rtb_loadBridge.isFinish.get() && waterfall_loadBridge.isFinish.get()) {
            if (sendFillEvent.compareAndSet(false, true)) {
                DirichletEventHelper.getInstance()
                        .sendRequestFillEvent(adRequest, requestInfo, adSpaceConfig.getAdsCount(), adSpaceConfig.getMinaId());
            }
        }
    }

}
