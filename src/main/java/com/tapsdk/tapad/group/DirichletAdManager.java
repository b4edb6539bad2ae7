/*
 * Holds the process-wide ad state: a singleton created through a nested holder class, the config
 * kept from the first successful init, and one ad-native object per Context. checkArgs validates
 * the arguments and reports failures to the listener, init applies only once under a class lock
 * and also sets up AppContextHolder and GUIDHelper, and createAdNative caches one
 * DirichletAdNativeImpl per Context in a WeakHashMap.
 */
package com.tapsdk.tapad.group;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.AppContextHolder;
import com.tapsdk.tapad.group.utils.GUIDHelper;
import com.tapsdk.tapad.lib_tapadadapter.TapTapADNManagerHolder;

import java.lang.reflect.Method;
import java.util.WeakHashMap;

public class DirichletAdManager {
    public volatile DirichletAdConfig dirichletAdConfig;
    WeakHashMap<Context, DirichletAdNative> adNativeMap = new WeakHashMap<>();
    /**
     * Static rather than per instance, and read and written only under the
     * DirichletAdManager.class lock inside init.
     */
    private static volatile boolean initialized;

    public static class DirichletAdManagerHolder {
        public static DirichletAdManager INSTANCE = new DirichletAdManager();
    }

    public static DirichletAdManager get() {
        return DirichletAdManagerHolder.INSTANCE;
    }

    private DirichletAdManager() {
    }

    /**
     * The context must be an Application or a subclass of it, and mMediaKey must be non-empty and
     * at least 64 characters long; config itself must be non-null because its field is read
     * without a check.
     */
    public boolean checkArgs(Context context, DirichletAdConfig config, DirichletSdk.InitListener listener) {
        if (!(context instanceof Application)) {
            if (listener != null) {
                listener.onInitFail(-1, "context 不合法，请输入 Application");
            }
            return false;
        }
        if (!TextUtils.isEmpty(config.mMediaKey)
                && config.mMediaKey.length() >= 64
        ) {
            return true;
        } else {
            if (listener != null) {
                listener.onInitFail(-1, "mediaKey 不合法");
            }
        }
        return false;
    }

    /**
     * Synchronized so that two threads passing the same Context get the same object; a null
     * context throws instead of being cached.
     */
    public synchronized DirichletAdNative createAdNative(Context context) {
        if (context == null) {
            throw new RuntimeException("请传入合法的 context");
        }
        if (adNativeMap.containsKey(context)) {
            return adNativeMap.get(context);
        }
        DirichletAdNativeImpl dirichletAdNativeImpl = new DirichletAdNativeImpl(context);
        adNativeMap.put(context, dirichletAdNativeImpl);
        return dirichletAdNativeImpl;
    }

    /**
     * The first call with a non-null config wins and later calls are ignored even if they pass a
     * different config; a null config leaves the flag unset, so a later call can still initialize.
     */
    public void init(Context context, DirichletAdConfig dirichletAdConfig) {
        synchronized (DirichletAdManager.class) {
            if (!initialized && dirichletAdConfig != null) {
                initialized = true;
                this.dirichletAdConfig = dirichletAdConfig;
                AppContextHolder.init(context);
                GUIDHelper.INSTANCE.init(context);
            }
        }
    }

    public void requestPermissionIfNecessary(Context context) {
        try {
            // The method is invoked with a null receiver, so it must be static; any Throwable,
            // including a missing method, is swallowed.
            Method method = TapTapADNManagerHolder.class.getMethod("requestPermissionIfNecessary", Context.class);
            method.invoke(null, context);
        } catch (Throwable e) {
            //ignore
        }
    }
}
