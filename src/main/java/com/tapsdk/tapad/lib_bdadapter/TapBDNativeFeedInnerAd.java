/*
 * Adapts one Baidu NativeResponse to the Dirichlet native feed ad contract: the getters copy
 * title, description, image, icon and compliance fields from the response, getInternalAdView
 * builds a muted XNativeView that renders it, and registerViewForInteraction hands the host's
 * views to the response and turns its click, exposure and download callbacks into calls on
 * getListener(). Bidding goes through getEcpm, innerWin and innerLoss. After destroy() the response
 * is null, isValid turns false, and the null-checked members fall back to empty values or do
 * nothing.
 */
package com.tapsdk.tapad.lib_bdadapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.mobads.sdk.api.INativeVideoListener;
import com.baidu.mobads.sdk.api.NativeResponse;
import com.baidu.mobads.sdk.api.XNativeView;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedAd;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedInnerAd;
import com.tapsdk.tapad.group.ads.entities.ComplianceInfo;
import com.tapsdk.tapad.group.ads.entities.ImageInfo;
import com.tapsdk.tapad.group.constants.Constants;
import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;
import com.tapsdk.tapad.lib_bdadapter.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class TapBDNativeFeedInnerAd extends DirichletNativeFeedInnerAd {
    /**
     * Null only after destroy(); from then on, members that check it return empty strings, empty
     * lists or zero.
     */
    private NativeResponse ad;
    /**
     * Held weakly so this ad does not keep the Context alive; getInternalAdView returns null once
     * the Context has been collected.
     */
    WeakReference<Context> conRef = new WeakReference<>(null);


    TapBDNativeFeedInnerAd(NativeResponse ad, Context context) {
        this.ad = ad;
        conRef = new WeakReference<Context>(context);
    }

    @Override
    protected Map<String, Object> getMediaExtraInfo() {
        // The map holds a single entry: the response's request_id value under the shared
        // ADN_TRACK_ID key.
        Map<String, Object> ret = new HashMap<>();
        ret.put(ADN_TRACK_ID, ad.getAdDataForKey("request_id"));
        return ret;

    }

    @Override
    public String getIconUrl() {
        if (ad != null) {
            return ad.getIconUrl();
        }
        return "";
    }


    @Override
    public List<ImageInfo> getImageInfoList() {
        // Returns at most one entry, the main picture with its width and height, and an empty list
        // after destroy().
        List<ImageInfo> infoList = new ArrayList<>();
        if (ad != null) {
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.imageUrl = ad.getImageUrl();
            imageInfo.width = ad.getMainPicWidth();
            imageInfo.height = ad.getMainPicHeight();
            infoList.add(imageInfo);
        }
        return infoList;
    }

    @Override
    public String getTitle() {
        if (ad != null) {
            return ad.getTitle();
        }
        return "";
    }

    @Override
    public String getDescription() {
        if (ad != null) {
            return ad.getDesc();
        }
        return "";
    }

    @Override
    public String getApkSize() {
        // apk大小 字符串
        return "";
    }

    @Override
    public long getApkSizeBytes() {
        return ad.getAppSize();
    }

    @Override
    public int getInteractionType() {
        // 下载类广告 (action type 2) 返回 1，其它返回 0
        if (ad != null && ad.getAdActionType() == 2) {
            return Constants.InteractionType.DOWNLOAD;
        }
        return Constants.InteractionType.UNKOWN;
    }

    @Override
    public int getImageMode() {
        // 视频素材返回 2，其它返回 1
        if (ad != null && ad.getMaterialType() == NativeResponse.MaterialType.VIDEO) {
            return Constants.ImageMode.VIDEO;
        }
        return Constants.ImageMode.BIG_IMAGE;
    }

    @Override
    public ComplianceInfo getComplianceInfo() {
        // The anonymous getters read ad on each call instead of copying values now, so an instance
        // fetched before destroy() returns "" afterwards; null fields from the SDK also become "".
        return new ComplianceInfo() {
            @Override
            public String getAppName() {
                if (ad != null && ad.getBrandName() != null) {
                    return ad.getBrandName();
                } else {
                    return "";
                }
            }

            @Override
            public String getAppVersion() {
                if (ad != null && ad.getAppVersion() != null) {
                    return ad.getAppVersion();
                } else {
                    return "";
                }
            }

            @Override
            public String getDeveloperName() {
                if (ad != null && ad.getPublisher() != null) {
                    return ad.getPublisher();
                } else {
                    return "";
                }
            }

            @Override
            public String getPrivacyUrl() {
                if (ad != null && ad.getAppPrivacyLink() != null) {
                    return ad.getAppPrivacyLink();
                } else {
                    return "";
                }
            }

            @Override
            public String getFunctionDescUrl() {
                if (ad != null && ad.getAppFunctionLink() != null) {
                    return ad.getAppFunctionLink();
                } else {
                    return "";
                }
            }

            @Override
            public String getPermissionUrl() {

                if (ad != null && ad.getAppPermissionLink() != null) {
                    return ad.getAppPermissionLink();
                } else {
                    return "";
                }
            }


            @Override
            public String getAdLogIconUrl() {
                if (ad != null && ad.getAdLogoUrl() != null) {
                    return ad.getAdLogoUrl();
                } else {
                    return "";
                }
            }
        };
    }

    @Override
    protected View getInternalAdView() {
        // Yields null when the weak reference has been cleared, so callers must handle a missing
        // view.
        Context con = conRef.get();
        if (con == null) {
            return null;
        }
        // The player is configured before setNativeItem and render(): a 1dp gray progress bar on
        // black, the download frame on, and sound muted.
        XNativeView xNativeView = new XNativeView(con);
        xNativeView.setShowProgress(true);
        xNativeView.setProgressBarColor(Color.GRAY);
        xNativeView.setProgressBackgroundColor(Color.BLACK);
        xNativeView.setProgressHeightInDp(1);
        xNativeView.setNativeItem(ad);
        xNativeView.setUseDownloadFrame(true);
        xNativeView.setVideoMute(true);

        xNativeView.setNativeVideoListener(new INativeVideoListener() {
            @Override
            public void onCompletion() {
                // Reports the response's full duration as the played length, since the callback
                // carries no position.
                getListener().onVideoComplete(TapBDNativeFeedInnerAd.this, ad.getDuration());
            }

            @Override
            public void onError() {
                // The SDK callback gives no code or message, so error code 0 and a fixed text are
                // sent.
                getListener().onVideoError(TapBDNativeFeedInnerAd.this, 0, "native video error");

            }

            @Override
            public void onPause() {
                getListener().onVideoPause(TapBDNativeFeedInnerAd.this);
            }

            @Override
            public void onRenderingStart() {
                getListener().onVideoStart(TapBDNativeFeedInnerAd.this);
            }

            @Override
            public void onResume() {
                getListener().onVideoResume(TapBDNativeFeedInnerAd.this);
            }
        });
        xNativeView.render();
        return xNativeView;
    }

    @Override
    public synchronized void registerViewForInteraction(Activity act, DirichletAdNativeContainer container, List<View> clickViewList, List<View> creativeViewList, DirichletNativeFeedAd.AdInteractionListener listener) {
        // The base class stores the listener and views first; that happens even when ad or
        // container is null and the method returns early.
        super.registerViewForInteraction(act, container, clickViewList, creativeViewList, listener);
        if (ad == null || container == null) {
            return;
        }
        // Wraps a new FrameLayout into the container before the response registers it.
        FrameLayout frameLayout = new FrameLayout(act);
        container.initContainer(frameLayout);

        ad.registerViewForInteraction(container, clickViewList, creativeViewList, new NativeResponse.AdInteractionListener() {
            // Per-registration state: downloadStart makes onDownloadStart fire once per run of
            // progress values, and curBytes keeps the last estimated byte count for the pause and
            // error reports.
            final AtomicBoolean downloadStart = new AtomicBoolean(false);
            long curBytes;

            @Override
            public void onAdClick() {
                // Forwards the click with no view or extra data.
                getListener().onClick(TapBDNativeFeedInnerAd.this, null, null);
            }

            @Override
            public void onAdUnionClick() {

            }

            @Override
            public void onADExposed() {
                getListener().onShow(TapBDNativeFeedInnerAd.this, container);
            }

            @Override
            public void onADStatusChanged() {
                // 0-100 为下载进度，101-104 为下载状态
                int progress = ad.getDownloadStatus();
                // Any status outside 0..100 ends the current run by clearing downloadStart, so the
                // next progress value fires onDownloadStart again; values below 0 or above 104 are
                // dropped silently. The complete, pause and error reports pass the app size as
                // both total figures.
                if (progress < 0 || progress > 100) {
                    downloadStart.set(false);
                    if (progress == 101) {
                        getListener().onDownloadComplete(TapBDNativeFeedInnerAd.this, ad.getAppSize(), ad.getAppSize(), ad.getBrandName(), "");
                    }
                    if (progress == 102) {
                        getListener().onDownloadPause(TapBDNativeFeedInnerAd.this, ad.getAppSize(), ad.getAppSize(), curBytes, ad.getBrandName(), "");
                    }
                    if (progress == 103) {
                        getListener().onInstalled(TapBDNativeFeedInnerAd.this, ad.getAppSize(), ad.getBrandName(), "");
                    }
                    if (progress == 104) {
                        getListener().onDownloadError(TapBDNativeFeedInnerAd.this, ad.getAppSize(), ad.getAppSize(), curBytes, ad.getBrandName(), "", 0, "");
                    }
                    return;
                }
                if (downloadStart.compareAndSet(false, true)) {
                    getListener().onDownloadStart(TapBDNativeFeedInnerAd.this, ad.getAppSize(), ad.getBrandName(), "");
                }
                // Estimates bytes from the percentage, with the integer division done first:
                // appSize 2050 and progress 40 give 2050/100 = 20, times 40 = 800, not 820.
                curBytes = ad.getAppSize() / 100 * progress;
                // Progress passes the app size as both the total and current figures, together
                // with the raw percentage.
                getListener().onDownloadProgress(TapBDNativeFeedInnerAd.this, ad.getAppSize(), ad.getAppSize(), progress, ad.getBrandName());
            }

            @Override
            public void onADExposureFailed(int reason) {

            }

            @Override
            public void adActRewardSuccess() {

            }

            @Override
            public void adActReward(int reason) {

            }
        });
    }

    @Override
    public void destroy() {
        super.destroy();
        // Drops the response after the base teardown; isValid and every null-checked member change
        // behaviour from here.
        ad = null;
    }

    @Override
    public boolean isValid() {
        return ad != null;
    }


    @Override
    protected long getEcpm() {
        if (ad != null) {
            // The ECPM level arrives as a string; Long.parseLong throws NumberFormatException if
            // it is empty or not a whole number.
            return Long.parseLong(ad.getECPMLevel());
        }
        return 0;
    }

    @Override
    public void innerWin(long winPrice, long secondPrice, String adnName) {
        if (ad != null) {
            // On a won auction, reports the winning and second prices, built by
            // Utils.getSecondInfo, to the response; skipped after destroy().
            ad.biddingSuccess(Utils.getSecondInfo(winPrice, secondPrice), null);
        }
    }

    @Override
    public void innerLoss(long winPrice, String adnName, String reason) {
        if (ad != null) {
            // On a lost auction, reports the winning price, the winner name and the reason through
            // Utils.getWinInfo.
            ad.biddingFail(Utils.getWinInfo(winPrice, adnName, reason), null);
        }
    }

    @Override
    public float getScore() {
        // Always 0 for this network.
        return 0;
    }
}
