/*
 * Loads and holds the SDK's mediation configuration: the media config for each ad network, and the
 * ad space and ad code configs for each space id. initMediaConfigs registers the local AD_TAP
 * media config, requests the media config list from the server, then starts each listed child
 * network's adapter on its own thread through reflection. Three shared counters, a pending count,
 * a response-received flag and a success count, are updated by those threads, and tryInitCallback
 * reports the overall init result once nothing is pending. Space configs come from server
 * responses, including a preload list read from an asset file, and are stored in concurrent maps
 * keyed by space id for the getters to read.
 */
package com.tapsdk.tapad.group.config;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.AdType;
import com.tapsdk.tapad.group.BiddingType;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.BiddingUtil;
import com.tapsdk.tapad.group.constants.Constants;
import com.tapsdk.tapad.group.entities.DirichletSdk.AdSpaceBitConfig;
import com.tapsdk.tapad.group.entities.DirichletSdk.MediaConfigResponse;
import com.tapsdk.tapad.group.entities.DirichletSdk.SpaceConfigResponse;
import com.tapsdk.tapad.group.entities.SdkCommon;
import com.tapsdk.tapad.group.http.MediaConfigRequestCallback;
import com.tapsdk.tapad.group.http.SpaceConfigRequestCallback;
import com.tapsdk.tapad.group.http.infos.DeviceInfo;
import com.tapsdk.tapad.group.http.infos.DirichletRequest;
import com.tapsdk.tapad.group.tracking.SdkStatusEvent;
import com.tapsdk.tapad.group.tracking.TrackingManager;
import com.tapsdk.tapad.TextJoiner;
import com.tapsdk.tapad.MediaGlobalSettings;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigHelper {

  /**
   * Shared request object: the device id from the media config response is stored on it, and it
   * sends the media, lua and space config requests.
   */
  public final DirichletRequest request = new DirichletRequest();
  /**
   * Keyed by network type; updateSpaceConfig drops ad codes whose network has no entry here, so
   * this map also decides which networks can serve ads.
   */
  Map<AdNetworkType, MediaConfig> mediaConfigs = new ConcurrentHashMap<>();
  /**
   * Each stored config's version is sent back by requestSpaceConfig, so the server can compare it
   * with its current one.
   */
  final Map<Long, AdSpaceConfig> adSpaceConfigs = new ConcurrentHashMap<>();
  final Map<Long, List<AdCodeBitConfig>> adCodeBitConfigs = new ConcurrentHashMap<>();
  /**
   * Per space id, whether its latest config came with a request-scoped decision context;
   * isRequestScopedSpaceConfig reads it.
   */
  final Map<Long, Boolean> requestScopedSpaceConfigs = new ConcurrentHashMap<>();

  /**
   * volatile so the double-checked locking in getInstance never hands out a partly built instance.
   */
  private volatile static ConfigHelper instance = null;

  /**
   * Set by initMediaConfigs; requestSpaceConfig reads config.mMediaId, so that call must come
   * first.
   */
  public DirichletAdConfig config;

  /**
   * Adapter package prefix per network, filled in the constructor; a network without a prefix is
   * counted as finished at once, and as not initialised.
   */
  final Map<AdNetworkType, String> adNetworkPackageMap = new HashMap<>();

  /**
   * Every path that exits before the adapter's init is invoked decrements initCount and calls
   * tryInitCallback, so the pending count can still reach zero; once invoke succeeds, the listener
   * below does this when the adapter reports back.
   */
  private void initAdNetwork(
      AtomicInteger initCount,
      AtomicBoolean isInit,
      AtomicInteger initNetworkCount,
      Context context,
      AdNetworkType adNetworkType,
      MediaConfig mediaConfig,
      DirichletSdk.InitListener initListener) {
    String adChildNetworkPackage = adNetworkPackageMap.get(adNetworkType);
    // No adapter for this network: the pending count drops but initNetworkCount does not rise, so
    // on its own this case leads to onInitFail.
    if (TextUtils.isEmpty(adChildNetworkPackage)) {
      // 无对应广告包
      initCount.getAndDecrement();
      tryInitCallback(initCount, isInit, initNetworkCount, initListener);
      return;
    }


    // The class name is built as prefix + ".Tap" + network name + "ManagerHolder"; e.g. a name "X"
    // with the AD_TT prefix gives com.tapsdk.tapad.lib_csjadapter.TapXManagerHolder.
    String adNetworkManagerClassName = TextJoiner.builderOf(adChildNetworkPackage, ".Tap")
        .append(adNetworkType.getName())
        .append("ManagerHolder").toString();

    // Taken before reflection, so the reported init_time covers class loading as well as the
    // adapter's own init.
    long startTime = System.currentTimeMillis();
    HashMap<String, Object> properties = new HashMap<>();
    properties.put("ad_network_type", adNetworkType.getValue());
    properties.put("ad_network_media_id", mediaConfig.getMediaId());
    // Only these four networks add SDK and adapter versions to the tracking properties; AD_TAP
    // reports just its type and media id.
    if (adNetworkType == AdNetworkType.AD_TT) {
      properties.put("csj_sdk_version", DirichletSdkImpl.getInstance().getSdkVersion(AdNetworkType.AD_TT));
      properties.put("csj_sdk_adapter_version", DirichletSdkImpl.getInstance().getSdkAdapterVersion(AdNetworkType.AD_TT));
    }

    if (adNetworkType == AdNetworkType.AD_GDT) {
      properties.put("gdt_sdk_version", DirichletSdkImpl.getInstance().getSdkVersion(AdNetworkType.AD_GDT));
      properties.put("gdt_sdk_adapter_version", DirichletSdkImpl.getInstance().getSdkAdapterVersion(AdNetworkType.AD_GDT));
    }

    if (adNetworkType == AdNetworkType.AD_IQY) {
      properties.put("iqy_sdk_version", DirichletSdkImpl.getInstance().getSdkVersion(AdNetworkType.AD_IQY));
      properties.put("iqy_sdk_adapter_version", DirichletSdkImpl.getInstance().getSdkAdapterVersion(AdNetworkType.AD_IQY));
    }

    if (adNetworkType == AdNetworkType.AD_BD) {
      properties.put("bd_sdk_version", DirichletSdkImpl.getInstance().getSdkVersion(AdNetworkType.AD_BD));
      properties.put("bd_sdk_adapter_version", DirichletSdkImpl.getInstance().getSdkAdapterVersion(AdNetworkType.AD_BD));
    }

    TrackingManager.getInstance().reportStatusEvent(
        SdkStatusEvent.DIRICHLET_AD_NETWORK_SDK_INIT, properties);
    try {
      Class<?> adNetworkManagerHolderClass = Class.forName(adNetworkManagerClassName);
      // 获取无参构造函数
      Constructor<?> constructor = adNetworkManagerHolderClass.getDeclaredConstructor();
      // 创建类的实例对象
      Object adNetworkManagerHolderInstance = constructor.newInstance();
      // getMethod matches parameter types exactly, so the holder's init must declare the runtime
      // class of mediaConfig as its second parameter.
      Method initAdNetwork = adNetworkManagerHolderClass.getMethod(
          "init", Context.class, mediaConfig.getClass(), IAdIpc.IInitListener.class);
      initAdNetwork.invoke(
          adNetworkManagerHolderInstance,
          context,
          mediaConfig,
          new IAdIpc.IInitListener() {
            // One map per listener, so each network's success or failure event carries only its
            // own fields.
            final HashMap<String, Object> extra = new HashMap<>();

            private void addCommonParams() {
              extra.put("ad_network_type", adNetworkType.getValue());
              extra.put("ad_network_media_id", mediaConfig.getMediaId());

              if (adNetworkType == AdNetworkType.AD_TT) {
                extra.put("csj_sdk_version", DirichletSdkImpl.getInstance().getSdkVersion(AdNetworkType.AD_TT));
                extra.put("csj_sdk_adapter_version", DirichletSdkImpl.getInstance().getSdkAdapterVersion(AdNetworkType.AD_TT));
              }

              if (adNetworkType == AdNetworkType.AD_GDT) {
                extra.put("gdt_sdk_version", DirichletSdkImpl.getInstance().getSdkVersion(AdNetworkType.AD_GDT));
                extra.put("gdt_sdk_adapter_version", DirichletSdkImpl.getInstance().getSdkAdapterVersion(AdNetworkType.AD_GDT));
              }

              if (adNetworkType == AdNetworkType.AD_IQY) {
                extra.put("iqy_sdk_version", DirichletSdkImpl.getInstance().getSdkVersion(AdNetworkType.AD_IQY));
                extra.put("iqy_sdk_adapter_version", DirichletSdkImpl.getInstance().getSdkAdapterVersion(AdNetworkType.AD_IQY));
              }

              if (adNetworkType == AdNetworkType.AD_BD) {
                extra.put("bd_sdk_version", DirichletSdkImpl.getInstance().getSdkVersion(AdNetworkType.AD_BD));
                extra.put("bd_sdk_adapter_version", DirichletSdkImpl.getInstance().getSdkAdapterVersion(AdNetworkType.AD_BD));
              }
            }

            @Override
            public AdNetworkType getType() {
              return adNetworkType;
            }

            @Override
            public void onInitSuccess() {
              long initTime = System.currentTimeMillis() - startTime;
              initCount.getAndDecrement();
              // Only a successful init raises this count, and tryInitCallback uses it to choose
              // between onInitSuccess and onInitFail.
              initNetworkCount.getAndIncrement();
              // The callback check runs before the tracking event is built, so the listener learns
              // the result without waiting for reporting.
              tryInitCallback(initCount, isInit, initNetworkCount, initListener);
              addCommonParams();
              extra.put("init_time", initTime);

              TrackingManager.getInstance().reportStatusEvent(
                  SdkStatusEvent.DIRICHLET_AD_NETWORK_SDK_INIT_SUCCESS, extra);
            }

            @Override
            public void onInitFail(int code, String msg) {
              // A failed init still lowers the pending count, so one failing adapter cannot keep
              // the overall callback from firing.
              long initTime = System.currentTimeMillis() - startTime;
              initCount.getAndDecrement();
              tryInitCallback(initCount, isInit, initNetworkCount, initListener);
              addCommonParams();
              extra.put("error_code", code);
              extra.put("error_msg", msg);
              extra.put("init_time", initTime);

              TrackingManager.getInstance().reportStatusEvent(
                  SdkStatusEvent.DIRICHLET_AD_NETWORK_SDK_INIT_FAIL, extra);
            }
          }
      );
      // Reports that the reflective call returned; whether the adapter's init succeeded arrives
      // later through the listener.
      TrackingManager.getInstance().reportStatusEvent(
          SdkStatusEvent.DIRICHLET_AD_MEDIA_REFLECTION_SUCCESS, properties
      );
    } catch (ClassNotFoundException e) {
      // All four failure branches report the same error code 3001 and differ only in how the
      // message is taken.
      properties.put("error_code", Constants.SDK_INIT_ERROR_CODE);
      properties.put("error_msg", e.getMessage());
      initCount.getAndDecrement();
      tryInitCallback(initCount, isInit, initNetworkCount, initListener);
      TrackingManager.getInstance().reportStatusEvent(
          SdkStatusEvent.DIRICHLET_AD_MEDIA_REFLECTION_FAIL, properties);
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
      properties.put("error_code", Constants.SDK_INIT_ERROR_CODE);
      properties.put("error_msg", e.getMessage());
      initCount.getAndDecrement();
      tryInitCallback(initCount, isInit, initNetworkCount, initListener);
      TrackingManager.getInstance().reportStatusEvent(
          SdkStatusEvent.DIRICHLET_AD_MEDIA_REFLECTION_FAIL, properties);

    } catch (Exception e) {
      e.printStackTrace();
      properties.put("error_code", Constants.SDK_INIT_ERROR_CODE);
      properties.put("error_msg", e.getMessage());
      initCount.getAndDecrement();
      tryInitCallback(initCount, isInit, initNetworkCount, initListener);
      TrackingManager.getInstance().reportStatusEvent(
          SdkStatusEvent.DIRICHLET_AD_MEDIA_REFLECTION_FAIL, properties);
    } catch (LinkageError error) {
      properties.put("error_code", Constants.SDK_INIT_ERROR_CODE);
      properties.put("error_msg", error.toString());
      initCount.getAndDecrement();
      tryInitCallback(initCount, isInit, initNetworkCount, initListener);
      TrackingManager.getInstance().reportStatusEvent(
          SdkStatusEvent.DIRICHLET_AD_MEDIA_REFLECTION_FAIL, properties);
    }
  }

  /**
   * Uses the same class-name lookup as initAdNetwork but makes a new holder instance on each call;
   * adapters that lack putMediaGlobalSettings or fail are skipped, and nothing is reported.
   */
  private void notifyAdNetworkMediaGlobalSettingChanged(
      Context context,
      AdNetworkType adNetworkType,
      MediaConfig mediaConfig,
      String name,
      String value) {
    String adChildNetworkPackage = adNetworkPackageMap.get(adNetworkType);
    if (TextUtils.isEmpty(adChildNetworkPackage)) {
      // 无对应广告包
      return;
    }

    String adNetworkManagerClassName = TextJoiner.builderOf(adChildNetworkPackage, ".Tap")
        .append(adNetworkType.getName())
        .append("ManagerHolder").toString();

    try {
      Class<?> adNetworkManagerHolderClass = Class.forName(adNetworkManagerClassName);
      // 获取无参构造函数
      Constructor<?> constructor = adNetworkManagerHolderClass.getDeclaredConstructor();
      // 创建类的实例对象
      Object adNetworkManagerHolderInstance = constructor.newInstance();
      // 生成媒体级别设置内容函数反射对象
      Method putMediaGlobalSettings = adNetworkManagerHolderClass.getMethod(
          "putMediaGlobalSettings", Context.class, mediaConfig.getClass(), String.class, String.class
      );
      // 调用方法
      putMediaGlobalSettings.invoke(
          adNetworkManagerHolderInstance,
          context,
          mediaConfig,
          name,
          value
      );
    } catch (NoSuchMethodException e) {
      // 子媒体未实现该方法，忽略
    } catch (Exception e) {
      // 通知失败，忽略
    } catch (LinkageError error) {
      // 子媒体 SDK 不可用，忽略
    }
  }

  /**
   * Private, so getInstance is the only way to get an instance; the package map is fixed after
   * construction.
   */
  private ConfigHelper() {
    // <子广告网络类型, 广告网络包前缀>
    adNetworkPackageMap.put(AdNetworkType.AD_TT, "com.tapsdk.tapad.lib_csjadapter");
    adNetworkPackageMap.put(AdNetworkType.AD_GDT, "com.tapsdk.tapad.lib_gdtadapter");
    adNetworkPackageMap.put(AdNetworkType.AD_TAP, "com.tapsdk.tapad.lib_tapadadapter");
    adNetworkPackageMap.put(AdNetworkType.AD_IQY, "com.tapsdk.tapad.lib_iqyadapter");
    adNetworkPackageMap.put(AdNetworkType.AD_BD, "com.tapsdk.tapad.lib_bdadapter");
  }

  /**
   * Returns true only when the response carries SDK dynamic params and the manager accepts them;
   * the caller uses this to decide whether to register device decisions.
   */
  private boolean applySdkDynamicParams(MediaConfigResponse response) {
    if (response == null || !response.hasSdkDynamicParams()) {
      return false;
    }
    return applySdkDynamicParams(response.getSdkDynamicParams());
  }

  /**
   * Any Throwable from the manager is caught and turned into false, so a bad param set cannot
   * break media config handling.
   */
  private boolean applySdkDynamicParams(SdkCommon.SdkParam sdkDynamicParams) {
    if (sdkDynamicParams == null) {
      return false;
    }

    try {
      return MediationDynamicParamManager.getInstance().applySdkParam(sdkDynamicParams);
    } catch (Throwable ex) {
    }

    return false;
  }

  /**
   * Double-checked locking: the lock is taken only while no instance exists yet.
   */
  public static ConfigHelper getInstance() {
    if (instance == null) {
      synchronized (ConfigHelper.class) {
        if (instance == null) {
          instance = new ConfigHelper();
        }
      }
    }
    return instance;
  }

  /**
   * Each network init runs on a new thread, so adapters start in parallel; completions can come
   * from several threads, which is why the counters are atomics and tryInitCallback is
   * synchronized.
   */
  private void initAsyncAdNetwork(AtomicInteger initCount, AtomicBoolean isInit, AtomicInteger initNetworkCount
      , Context context, AdNetworkType adNetworkType, MediaConfig mediaConfig, DirichletSdk.InitListener initListener) {
    new Thread(() -> initAdNetwork(initCount, isInit, initNetworkCount, context, adNetworkType, mediaConfig
        , initListener)).start();
  }

  /**
   * Upserts the three space-id-keyed maps; callers reach it through synchronized methods, so the
   * three entries for one space are written together.
   */
  private void updateSpaceConfig(AdSpaceConfig adSpaceConfig, List<AdCodeBitConfig> adCodeBitConfigList, boolean isRequestScoped) {
    if (adSpaceConfigs.containsKey(adSpaceConfig.spaceId)) {
      adSpaceConfigs.replace(adSpaceConfig.spaceId, adSpaceConfig);
    } else {
      adSpaceConfigs.put(adSpaceConfig.spaceId, adSpaceConfig);
    }

    if (adCodeBitConfigs.containsKey(adSpaceConfig.spaceId)) {
      adCodeBitConfigs.replace(adSpaceConfig.spaceId, adCodeBitConfigList);
    } else {
      adCodeBitConfigs.put(adSpaceConfig.spaceId, adCodeBitConfigList);
    }

    if (requestScopedSpaceConfigs.containsKey(adSpaceConfig.spaceId)) {
      requestScopedSpaceConfigs.replace(adSpaceConfig.spaceId, isRequestScoped);
    } else {
      requestScopedSpaceConfigs.put(adSpaceConfig.spaceId, isRequestScoped);
    }
  }

  /**
   * Unknown spaces and null entries both give an empty list, so callers can iterate without a null
   * check; a stored list is returned as it is.
   */
  public List<AdCodeBitConfig> getAdCodeBitConfigs(long adSpaceId) {
    if (adCodeBitConfigs.containsKey(adSpaceId)) {
      List<AdCodeBitConfig> adCodeBitConfigList = adCodeBitConfigs.get(adSpaceId);

      return adCodeBitConfigList != null ? adCodeBitConfigList : Collections.emptyList();
    }

    return Collections.emptyList();
  }

  public Map<AdNetworkType, String> getAdNetworkPackageMap() {
    return adNetworkPackageMap;
  }

  /**
   * Returns null for a space whose config has not been loaded yet.
   */
  public AdSpaceConfig getAdSpaceConfig(long adSpaceId) {
    if (adSpaceConfigs.containsKey(adSpaceId)) {
      return adSpaceConfigs.get(adSpaceId);
    }
    return null;
  }


  /**
   * A snapshot copy, so callers can iterate while config responses keep updating the map.
   */
  public List<MediaConfig> getMediaConfigs() {
    return new ArrayList<>(mediaConfigs.values());
  }

  /**
   * Network inits and the response handler share three values: initCount is the number of inits
   * still pending, isInit is set once the media response arrives (and cleared when the listener is
   * told), and initNetworkCount is the number of inits that succeeded.
   */
  public void initMediaConfigs(Context context, DirichletAdConfig adConfig,
      DirichletSdk.InitListener initListener, boolean isNetworkSyncInit) {
    config = adConfig;

    MediaGlobalSettings mediaGlobalSettings = DirichletSdkImpl.getInstance().getMediaGlobalSettings();

    // The AD_TAP config is built only from local settings, so it exists before any server response
    // arrives.
    MediaConfig mediaConfig = new MediaConfig.MediaConfigBuilder().
        withMediaId(String.valueOf(adConfig.mMediaId)).
        withMediaName(adConfig.mMediaName).
        withType(AdNetworkType.AD_TAP).
        withMediaKey(adConfig.mMediaKey).
        withBaseData(adConfig.data).
        withIsCanUseLocation(adConfig.mCustomController.isCanUseLocation()).
        withIsDebug(adConfig.mIsDebug).
        withTapClientId(adConfig.mTapClientId).
        withIsCanUsePhoneState(adConfig.mCustomController.isCanUsePhoneState()).
        withIsCanUseWifiState(adConfig.mCustomController.isCanUseWifiState()).
        withIsCanUseWriteExternal(adConfig.mCustomController.isCanUseWriteExternal()).
        withIsCanGetInstallList(adConfig.mCustomController.alist()).
        withIsCanUseAndroidId(adConfig.mCustomController.isCanUseAndroidId()).
        withEnableShake(adConfig.shakeEnabled).
        withMediaGlobalSettings(mediaGlobalSettings).
        build();

    // Registered before the request, so AD_TAP ad codes are kept by updateSpaceConfig even if the
    // media config request fails.
    mediaConfigs.put(AdNetworkType.AD_TAP, mediaConfig);
    AtomicBoolean isInit = new AtomicBoolean(false);
    AtomicInteger initCount = new AtomicInteger(0);
    AtomicInteger initNetworkCount = new AtomicInteger(0);

    // With network sync init, AD_TAP starts now and counts as one pending init; otherwise AD_TAP
    // is initialised only if the server lists it.
    if (isNetworkSyncInit) {
      initCount.getAndIncrement();
      initAsyncAdNetwork(initCount, isInit, initNetworkCount, context,
          AdNetworkType.AD_TAP, mediaConfig, initListener);
    }

    TrackingManager.getInstance().reportStatusEvent(
        SdkStatusEvent.DIRICHLET_MEDIA_CONFIG_REQUEST, Collections.emptyMap());
    request.makeMediaConfigRequest(adConfig.mMediaId, new MediaConfigRequestCallback.MediaConfigListener() {
      final long startTime = System.currentTimeMillis();

      @Override
      public void onSuccess(MediaConfigResponse mediaConfigResponse) {
        // 保存设备ID
        ConfigHelper.this.request.setDeviceId(mediaConfigResponse.getDeviceId());

        SdkCommon.AdnDevice adnDevice = mediaConfigResponse.getAdnDevice();
        if (adnDevice != null) {
          String adnDid = adnDevice.getAdnDid();
          if (!TextUtils.isEmpty(adnDid)) {
            DeviceInfo.newInstance().cacheAdnDid(adnDid);
          }
        }
        // Device decisions are registered with tracking only when dynamic params were applied.
        boolean hasSdkParam = ConfigHelper.this.applySdkDynamicParams(mediaConfigResponse);
        if (hasSdkParam) {
          TrackingManager.getInstance().registerSiriusDeviceDecisions(
              MediationDynamicParamManager.getInstance().getDeviceDecisionContext());
        }

        // 更新 TrackingManager 对应的配置
        TrackingManager.getInstance().updateTelemetryServerUrls(mediaConfigResponse.getCountlyServersList());
        TrackingManager.getInstance().updateTelemetryCountlyEvents(mediaConfigResponse.getCountlyEventsList());
        TrackingManager.getInstance().updateSdkStatusOpen(mediaConfigResponse.getSdkStatusOpen());
        TrackingManager.getInstance().updateCountlyCount(mediaConfigResponse.getCountlyCount());

        List<String> whiteFieldsList = mediaConfigResponse.getWhiteFieldsList();
        // Price is only ever switched on here; a response without "price" leaves the earlier
        // setting unchanged.
        if (whiteFieldsList.contains("price")) {
          BiddingUtil.setPriceEnable(true);
        }

        // 集中下发部分属性
        DirichletSdkImpl.getInstance().isAggregated = mediaConfigResponse.getAggregated();

        // The child count is added before isInit is set, so the check below never sees zero while
        // children are still due. Example: sync init on and two configs: initCount 1 becomes 3,
        // and nothing fires until all three finish. With no sync init and zero configs, the count
        // is 0 and isInit is true, so the check fires at once and onInitFail is called.
        initCount.addAndGet(mediaConfigResponse.getMediaConfigsCount());
        isInit.set(true);
        tryInitCallback(initCount, isInit, initNetworkCount, initListener);
        for (com.tapsdk.tapad.group.entities.DirichletSdk.MediaConfig serverMediaConfig
            : mediaConfigResponse.getMediaConfigsList()) {
          // The server's network enum is mapped to AdNetworkType by its number.
          AdNetworkType adNetworkType = AdNetworkType.getAdNetworkForValue(
              serverMediaConfig.getNetworkType().getNumber());

          // Network-specific fields come from the server, while the privacy flags, debug flag and
          // shake flag come from the local DirichletAdConfig.
          MediaConfig networkMediaConfig = new MediaConfig.MediaConfigBuilder()
              .withMediaId(serverMediaConfig.getNetworkMediaId())
              .withMediaName(adConfig.mMediaName)
              .withType(adNetworkType)
              .withBaseData(adConfig.data)
              .withChannel(serverMediaConfig.getChannel())
              .withTheme(serverMediaConfig.getTheme())
              .withDirectDownloadNetworkType(serverMediaConfig.getDirectDownloadNetType())
              .withIsAllowShowNotify(serverMediaConfig.getIsAllowShowNotify())
              .withIsSupportMultiProcess(serverMediaConfig.getIsSupportMultiProcess())
              .withIsCanUseRecordAudio(serverMediaConfig.getIsCanUserRecordAudio())
              .withIsSoate(serverMediaConfig.getIsSoate())
              .withIsPreLoad(serverMediaConfig.getIsPreload())
              .withIsCanUseLocation(adConfig.mCustomController.isCanUseLocation())
              .withIsDebug(adConfig.mIsDebug)
              .withIsCanUsePhoneState(adConfig.mCustomController.isCanUsePhoneState())
              .withIsCanUseWifiState(adConfig.mCustomController.isCanUseWifiState())
              .withIsCanUseWriteExternal(adConfig.mCustomController.isCanUseWriteExternal())
              .withIsCanGetInstallList(adConfig.mCustomController.alist())
              .withIsCanUseAndroidId(adConfig.mCustomController.isCanUseAndroidId())
              .withEnableShake(adConfig.shakeEnabled)
              .withIsSdkVersionNoLimited(serverMediaConfig.getSdkVersionNoLimited())
              .withIsCanUsePhoneMacAddress(serverMediaConfig.getIsCanUsePhoneMacAddress())
              .withIsPersonalServerAd(serverMediaConfig.getIsPersonalSeverAd())
              .withIsAdxServerAd(serverMediaConfig.getIsAdxServerAd())
              .withIsCanListeningInstall(serverMediaConfig.getIsCanListeningInstall())
              .withMediaGlobalSettings(mediaGlobalSettings)
              .build();

          // put replaces any earlier config for the same type, including the local AD_TAP one if
          // the server lists AD_TAP.
          ConfigHelper.this.mediaConfigs.put(adNetworkType, networkMediaConfig);
          isInit.set(true);
          // 子媒体初始化
          ConfigHelper.this.initAsyncAdNetwork(initCount, isInit,
              initNetworkCount, context, adNetworkType, networkMediaConfig, initListener);
        }


        HashMap<String, Object> properties = new HashMap<>();
        properties.put("media_count", mediaConfigResponse.getMediaConfigsCount());
        properties.put("delay", System.currentTimeMillis() - startTime);
        TrackingManager.getInstance().reportStatusEvent(
            SdkStatusEvent.DIRICHLET_MEDIA_CONFIG_REQUEST_SUCCESS, properties);
      }

      @Override
      public void onFail(Exception ex, int errCode, String errMsg) {
        isInit.set(true);
        tryInitCallback(initCount, isInit, initNetworkCount, initListener);
        HashMap<String, Object> properties = new HashMap<>();
        // Reports -1 whatever errCode the request returned; the error details come from the
        // exception.
        properties.put("error_code", -1);
        properties.put("error_msg", ex.getMessage());
        properties.put("error_stack_trace", Arrays.toString(ex.getStackTrace()));
        properties.put("delay", System.currentTimeMillis() - startTime);
        TrackingManager.getInstance().reportStatusEvent(
            SdkStatusEvent.DIRICHLET_MEDIA_CONFIG_REQUEST_FAIL, properties);
      }
    });

    // The lua config request starts right away without waiting for the media config response;
    // LuaConfigCallback handles its result.
    TrackingManager.getInstance().reportStatusEvent(
        SdkStatusEvent.DIRICHLET_LUA_CONFIG_REQUEST_START, Collections.emptyMap());
    // 请求 lua 配置
    request.makeLuaConfigRequest(adConfig.mMediaId, new LuaConfigCallback());
  }


  /**
   * Preloads space configs listed for this media id in the bundled asset, using mina id 0 and ad
   * type UNKOWN; any failure, including a missing asset or bad JSON, is swallowed and nothing is
   * preloaded.
   */
  public void initSpaceConfigs(Context context, DirichletAdConfig adConfig) {

    try {

      AssetManager assetManager = context.getAssets();

      InputStream inputStream = assetManager.open("dirichlet_ad_sdk_config.json");
      // The whole asset is read into one buffer sized by available().
      byte[] buffer = new byte[inputStream.available()];
      inputStream.read(buffer);
      inputStream.close();
      String jsonString = new String(buffer, StandardCharsets.UTF_8);

      JSONObject root = new JSONObject(jsonString);
      JSONArray jsonArray = root.getJSONArray("media_config");
      for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject mediaInfo = jsonArray.getJSONObject(i);
        Object mediaId = mediaInfo.get("media_id");

        // media_id is compared as a String, so an entry matches only when its JSON value is a
        // string equal to the decimal media id, e.g. "1000".
        if (mediaId.equals(String.valueOf(adConfig.mMediaId))) {
          JSONArray spaceIdList = mediaInfo.getJSONArray("space_id_list");
          List<Long> spaceIds = new ArrayList<>();
          for (int j = 0; j < spaceIdList.length(); j++) {
            // Space ids are stored as strings; a non-numeric id throws NumberFormatException,
            // which ends the whole preload in the outer catch.
            spaceIds.add(Long.valueOf(spaceIdList.getString(j)));
          }

          requestSpaceConfig(spaceIds, 0, new SpaceConfigRequestCallback.SpaceConfigListener() {
            final long startTime = System.currentTimeMillis();
            final HashMap extra = new HashMap<>();

            {
              // Instance initializer: records the requested ids, so both the success event and the
              // failure event say which spaces were asked for.
              extra.put("ad_space_id", spaceIds.toString());
            }

            @Override
            public void onSuccess(SpaceConfigResponse response) {
              extra.put("delay", System.currentTimeMillis() - startTime);
              TrackingManager.getInstance().reportStatusEvent(
                  SdkStatusEvent.DIRICHLET_SDK_SPACE_CONFIG_REQUEST_SUCCESS, extra);
              updateSpaceConfig(response, 0, AdType.UNKOWN);
            }

            @Override
            public void onFail(Exception ex) {
              extra.put("error_code", 3006);
              extra.put("error_msg", ex.getMessage());
              extra.put("error_stack_trace", Arrays.toString(ex.getStackTrace()));
              extra.put("delay", System.currentTimeMillis() -startTime);
              TrackingManager.getInstance().reportStatusEvent(
                  SdkStatusEvent.DIRICHLET_SDK_SPACE_CONFIG_REQUEST_FAIL, extra);
            }
          });
          // Only the first matching media entry is used.
          break;
        }
      }
    } catch (Exception e) {
    }
  }

  public boolean isRequestScopedSpaceConfig(long adSpaceId) {
    // Unknown spaces give false because get returns null and Boolean.TRUE.equals(null) is false.
    return Boolean.TRUE.equals(requestScopedSpaceConfigs.get(adSpaceId));
  }

  public void requestSpaceConfig(List<Long> spaceIds, long minaId
      , SpaceConfigRequestCallback.SpaceConfigListener spaceConfigListener) {
    // Same as the four-argument form with an empty string as requestId.
    requestSpaceConfig(spaceIds, minaId, "", spaceConfigListener);
  }

  public void requestSpaceConfig(List<Long> spaceIds, long minaId, String requestId
      , SpaceConfigRequestCallback.SpaceConfigListener spaceConfigListener) {
    // Sends the cached version per space, 0 for spaces not loaded yet; e.g. cached 101 at version
    // 3 and new 202 gives {101=3, 202=0}.
    HashMap<Long, Long> spaceConfigMap = new HashMap<>();
    for (Long spaceID : spaceIds) {
      long version = adSpaceConfigs.containsKey(spaceID)
          ? Objects.requireNonNull(adSpaceConfigs.get(spaceID)).version
          : 0;
      spaceConfigMap.put(spaceID, version);
    }
    request.makeSpaceConfigRequest(config.mMediaId, spaceConfigMap, minaId, requestId, spaceConfigListener);
  }

  // 仅初始化才启用
  public synchronized void tryInitCallback(AtomicInteger initCount, AtomicBoolean isInit,
      AtomicInteger initNetworkCount, DirichletSdk.InitListener sdkInitListener) {
    // Without a listener there is no one to notify, so the counters are not checked.
    if (sdkInitListener == null) {
      return;
    }

    // Fires only once no init is pending and the media response has arrived, and clears isInit so
    // that two inits finishing together notify once; one success among all the networks is
    // enough for onInitSuccess.
    if (initCount.get() == 0 && isInit.compareAndSet(true, false)) {
      if (initNetworkCount.get() > 0) {
        sdkInitListener.onInitSuccess();
      } else {
        sdkInitListener.onInitFail(-1, "无媒体初始化成功");
      }
    }
  }

  /**
   * Synchronized so two setting changes cannot interleave while each cached media config is
   * updated and its adapter notified.
   */
  public synchronized void updateMediaGlobalSetting(Context context, String key, String value) {
    MediaGlobalSettings mediaGlobalSettings = DirichletSdkImpl.getInstance().getMediaGlobalSettings();
    // 更新缓存对象
    for (Map.Entry<AdNetworkType, MediaConfig> mediaConfigEntry : mediaConfigs.entrySet()) {
      MediaConfig mediaConfig = mediaConfigEntry.getValue();
      if (mediaConfig == null) {
        continue;
      }

      // The cached config is updated before its adapter is notified, so the adapter receives the
      // config with the new settings.
      mediaConfig.applyMediaGlobalSettings(mediaGlobalSettings);
      // 通过反射 通知对应子媒体参数更新
      AdNetworkType mediaConfigType = mediaConfigEntry.getKey();
      notifyAdNetworkMediaGlobalSettingChanged(context, mediaConfigType, mediaConfig, key, value);
    }
  }

  /**
   * Configs stored through this overload are never marked request-scoped.
   */
  public synchronized void updateSpaceConfig(
      AdSpaceConfig adSpaceConfig, List<AdCodeBitConfig> adCodeBitConfigList) {
    updateSpaceConfig(adSpaceConfig, adCodeBitConfigList, false);
  }

  public synchronized void updateSpaceConfig(SpaceConfigResponse spaceConfigResponse, long minaId
      , AdType adSpaceType) {
    // A decision context is always built, from the response's dynamic params if it has any and
    // from null otherwise, so the four-argument overload gets the same kind of input on both
    // paths.
    updateSpaceConfig(spaceConfigResponse, minaId, adSpaceType,
        spaceConfigResponse != null && spaceConfigResponse.hasSdkDynamicParams()
            ? SiriusDecisionContext.fromSdkParam(spaceConfigResponse.getSdkDynamicParams())
            : SiriusDecisionContext.fromSdkParam(null)

    );
  }

  public synchronized void updateSpaceConfig(
      SpaceConfigResponse spaceConfigResponse, long minaId
      , AdType adSpaceType, SiriusDecisionContext decisionContext) {

    // Each space in the response fully replaces its stored space config and ad code list.
    for (AdSpaceBitConfig spaceBitConfig : spaceConfigResponse.getConfigListList()) {

      // mediaConfigs 中维护了可用媒体列表 跳过不可用的媒体 但保存可用媒体的广告位
      List<AdCodeBitConfig> adCodeBitConfigs = new ArrayList<>();

      // minaId comes from the caller, not the response, so every space in one response shares it.
      AdSpaceConfig adSpaceConfig = new AdSpaceConfig.AdSpaceConfigBuilder()
          .withSpaceId(Long.parseLong(spaceBitConfig.getSpaceId()))
          .withConcurrentCount(spaceBitConfig.getConcurrentCount())
          .withIsPreLoad(spaceBitConfig.getIsPreload())
          .withVersion(spaceBitConfig.getVersion())
          .withGroupId(spaceBitConfig.getGroupId())
          .withAdsCount(spaceBitConfig.getCount())
          .withRtbTimeout(spaceBitConfig.getBiddingTimeout())
          .withWaterfallTimeout(spaceBitConfig.getWaterfallTimeout())
          .withCallbackVerify(spaceBitConfig.getCallbackVerify())
          .withIsCached(spaceBitConfig.getIsCached())
          .withDoubleWindow(spaceBitConfig.getDoubleWindow())
          .withExtraInfo(spaceBitConfig.getExtraInfo())
          .withMinaId(minaId)
          .withScreenOrientation(spaceBitConfig.getScreenType())
          .build();

      for (com.tapsdk.tapad.group.entities.DirichletSdk.AdCodeBitConfig serverCodeBitConfig
          : spaceBitConfig.getAdSpaceConfigsList()) {
        AdNetworkType networkType = AdNetworkType.getAdNetworkForValue(
            serverCodeBitConfig.getNetworkType().getNumber());

        // Ad codes for networks with no media config are dropped, so a space can end up with an
        // empty list.
        MediaConfig mediaConfig = mediaConfigs.get(networkType);
        if (mediaConfig == null) {
          continue;
        }

        AdCodeBitConfig adCodeBitConfig = new AdCodeBitConfig.Builder()
            .withNetworkSpaceId(serverCodeBitConfig.getNetworkSpaceId())
            .withPrice(serverCodeBitConfig.getPrice())
            .withBiddingType(BiddingType.getBiddingTypeForValue(serverCodeBitConfig.getTypeValue()))
            .withLevel(serverCodeBitConfig.getLevel())
            .withTimeout(serverCodeBitConfig.getTimeout())
            .withAdNetworkType(AdNetworkType.getAdNetworkForValue(serverCodeBitConfig.getNetworkType().getNumber()))
            .withRebate(serverCodeBitConfig.getRebate())
            .withInsertStyle(serverCodeBitConfig.getInsertStyle())
            .withMediaConfig(mediaConfig)
            .withAdType(AdType.getAdTypeForValue(serverCodeBitConfig.getAdTypeValue()))
            .withSpaceConfig(adSpaceConfig)
            .withIsAllowCached(serverCodeBitConfig.getIsCached())
            .withAfterRebatePrice(serverCodeBitConfig.getPriceAfterRebate())
            .withAdUIConfig(AdUIConfig.getADUIConfig(serverCodeBitConfig.getExtra()))
            .withScreenType(spaceBitConfig.getScreenType())
            .withAdSpaceType(adSpaceType)
            .withBoxItemFlag(spaceBitConfig.getBoxItemFlag())
            .withExtraStr(serverCodeBitConfig.getExtra())
            .build();

        adCodeBitConfigs.add(adCodeBitConfig);
      }

      // The flag comes from the response-level context, so every space in one response gets the
      // same value.
      boolean isRequestScoped = decisionContext != null && decisionContext.isRequestScoped();
      updateSpaceConfig(adSpaceConfig, adCodeBitConfigs, isRequestScoped);
    }
  }

}
