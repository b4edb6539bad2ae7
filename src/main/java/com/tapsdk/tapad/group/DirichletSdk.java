/*
 * Public entry point for the SDK. init validates the arguments through DirichletAdManager, records
 * the config once, and hands off to DirichletSdkImpl only when AppContextHolder holds an
 * application. The other static methods forward global settings and third-party SDK versions to
 * DirichletSdkImpl.
 */
package com.tapsdk.tapad.group;

import android.content.Context;

import com.tapsdk.tapad.AppContextHolder;
import com.tapsdk.tapad.group.config.DirichletSdkImpl;

public class DirichletSdk {
    public interface InitListener {
        void onInitSuccess();

        void onInitFail(int code, String message);
    }

    public static int getVersion() {
        return 50100007;
    }

    public static String getVersionName() {
        return "5.1.0.7";
    }

    /**
     * checkArgs must come first: when it fails, the listener has already been told and no state
     * has been touched.
     */
    public static void init(final Context context, final DirichletAdConfig mDirichletAdConfig, InitListener initListener) {
        if(!DirichletAdManager.get().checkArgs(context, mDirichletAdConfig, initListener)) {
            return;
        }

        DirichletAdManager.get().init(context, mDirichletAdConfig);
        AppContextHolder.init(context);

        // Checked after AppContextHolder.init; when no application is recorded, the failure goes
        // to the listener and DirichletSdkImpl is never initialized, although the manager's config
        // was already stored above.
        if (null != AppContextHolder.application) {
            DirichletSdkImpl.getInstance().init(context, mDirichletAdConfig, initListener, true);
        } else {
            if (initListener != null) {
                initListener.onInitFail(-1, "请使用 application context 初始化");
            }
            return;
        }

    }

    public static void putMediaGlobalSettings(String key, String value) {
        DirichletSdkImpl.getInstance().putMediaGlobalSettings(key, value);
    }

    public static void sedThirdSdkVersion(AdNetworkType type, String name, String version) {
        DirichletSdkImpl.getInstance().setThirdSdkVersion(type, name, version);
    }
}
