/*
 * Stand-in for the Gameworks ad host's banner manager: puts a plug-in's banner view on the
 * activity's content root with the given layout params (size and gravity) and takes it off again.
 */
package com.brineria.gameworks_adsdk.gwadsdkcore;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class GWADBannerManager {
    private static final GWADBannerManager INSTANCE = new GWADBannerManager();

    public static GWADBannerManager GetInstance() {
        return INSTANCE;
    }

    public void addViewToRoot(Activity activity, View view, ViewGroup.LayoutParams params) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        root.addView(view, params);
    }

    public void removeViewFromRoot(Activity activity, View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
