/*
 * The ad types of a space. The value is the type's number in the server protocol, and the name is
 * the part of the loader class names for the type (Tap<network name><name>LoadRunnable) and the
 * ad_space_type of status events.
 */
package com.tapsdk.tapad.group;

public enum AdType {
    UNKOWN(0, "Unknown"),
    RewardedAd(1, "RewardedAd"),
    InterstitialAd(2, "InterstitialAd"),
    Banner(3, "BannerAd"),
    SplashAd(4, "SplashAd"),
    NativeFeedAd(5, "NativeFeedAd"),
    ExpressFeedAd(6, "ExpressFeedAd");

    private final int value;
    private final String name;

    AdType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * A number no type has gives UNKOWN.
     */
    public static AdType getAdTypeForValue(int value) {
        for (AdType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKOWN;
    }
}
