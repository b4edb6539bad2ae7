/*
 * Callbacks between the mediation layer and the network adapters. IInitListener receives a
 * network holder's init result, IAdLoadListener one loader's inner ads, and IAdsLoadListener the
 * final ads of a whole request.
 */
package com.tapsdk.tapad.group;

import java.util.List;

public interface IAdIpc {
    interface IInitListener {
        AdNetworkType getType();

        void onInitSuccess();

        void onInitFail(int code, String msg);
    }

    /**
     * Given to a loader's loadAd; the adapter calls exactly one of the methods.
     */
    interface IAdLoadListener<B> {
        void onLoadSuccess(List<B> ads);

        void onLoadFail(int code, String msg);
    }

    /**
     * Called on the main thread with the ads picked for the request, best first.
     */
    interface IAdsLoadListener<T> {
        void onLoadSuccess(List<T> ads);

        void onLoadFail(int code, String msg);
    }
}
