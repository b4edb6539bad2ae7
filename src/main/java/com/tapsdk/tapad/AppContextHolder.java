/*
 * Process-wide holder of the application context, set when the SDK is initialised. application
 * stays null when the context given does not lead to an Application, which the init path treats
 * as a failure.
 */
package com.tapsdk.tapad;

import android.app.Application;
import android.content.Context;

public final class AppContextHolder {
    public static volatile Context context;
    public static volatile Context appContext;
    public static volatile Application application;

    private AppContextHolder() {
    }

    /**
     * Keeps the application context of the given one (or the context itself when it has none), so
     * no Activity is held.
     */
    public static void init(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (app == null) {
            app = ctx;
        }
        context = app;
        appContext = app;
        if (app instanceof Application) {
            application = (Application) app;
        }
    }
}
