/*
 * Starts the TapADN network for the mediation layer. ConfigHelper builds it by reflection and calls
 * init with the network's media config; init turns that config into the TapAdConfig the loaders
 * use and starts Ionia. The loaders refuse to load (9999) until init succeeded.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.tapsdk.tapad.IoniaSecurityManager;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.config.DirichletSdkImpl;
import com.tapsdk.tapad.group.config.MediaConfig;

import java.util.ArrayList;
import java.util.WeakHashMap;

public class TapTapADNManagerHolder {
    public static final WeakHashMap<Context, TapAdNative> tapAdNativeMap = new WeakHashMap<>();
    static volatile TapAdConfig tapAdConfig;

    public void init(Context context, MediaConfig mediaConfig, IAdIpc.IInitListener listener) {
        if (context == null || mediaConfig == null || TextUtils.isEmpty(mediaConfig.getMediaId())) {
            listener.onInitFail(-1, "TapADN媒体ID为空");
            return;
        }
        long mediaId;
        try {
            mediaId = Long.parseLong(mediaConfig.getMediaId());
        } catch (NumberFormatException e) {
            listener.onInitFail(-1, "TapADN媒体ID无效");
            return;
        }
        DirichletAdConfig appConfig = DirichletSdkImpl.getInstance().getDirichletAdConfig();
        // TapADN is the SDK's own network: a config the server sent carries no key, so the app's
        // media key is used.
        String mediaKey = !TextUtils.isEmpty(mediaConfig.getMediaKey()) || appConfig == null
                ? mediaConfig.getMediaKey() : appConfig.mMediaKey;
        TapAdConfig config = new TapAdConfig(mediaId, mediaKey, null, mediaConfig.getBaseData(),
                mediaConfig.getTapClientId(), mediaConfig.getChannel(), null,
                appConfig != null ? appConfig.mCustomController : new DirichletAdCustomController());
        synchronized (tapAdNativeMap) {
            tapAdNativeMap.clear();
            tapAdConfig = config;
        }
        IoniaSecurityManager.INSTANCE.init(context, config);
        listener.onInitSuccess();
    }

    /** The factory for this context, made on first use; null before init. */
    static TapAdNative adNative(Context context) {
        synchronized (tapAdNativeMap) {
            if (tapAdConfig == null) {
                return null;
            }
            TapAdNative adNative = tapAdNativeMap.get(context);
            if (adNative == null) {
                adNative = new TapAdNative(context, tapAdConfig);
                tapAdNativeMap.put(context, adNative);
            }
            return adNative;
        }
    }

    /**
     * Asks an activity for the phone-state and location permissions the app's controller allows
     * and the app does not hold yet.
     */
    public static void requestPermissionIfNecessary(Context context) {
        if (!(context instanceof Activity) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        TapAdConfig config = tapAdConfig;
        DirichletAdCustomController controller = config != null ? config.mCustomController : null;
        ArrayList<String> missing = new ArrayList<>();
        if ((controller == null || controller.isCanUsePhoneState())
                && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.READ_PHONE_STATE);
        }
        if ((controller == null || controller.isCanUseLocation())
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!missing.isEmpty()) {
            ((Activity) context).requestPermissions(missing.toArray(new String[0]), 0);
        }
    }
}
