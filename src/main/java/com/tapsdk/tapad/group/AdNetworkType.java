/*
 * The ad networks the mediation layer can load from. The value is the network's number in the
 * server protocol, and the name is the part of the adapter class names for the network, e.g.
 * Tap<name>ManagerHolder and Tap<name><ad type name>LoadRunnable.
 */
package com.tapsdk.tapad.group;

import com.tapsdk.tapad.group.entities.DirichletSdk;

public enum AdNetworkType {
    AD_UNKOWN(0, "Unknown"),
    AD_TT(1, "CSJ"),
    AD_GDT(2, "GDT"),
    AD_TAP(3, "TapADN"),
    AD_IQY(4, "IQY"),
    AD_BD(5, "BD");

    private final int value;
    private final String name;

    AdNetworkType(int value, String name) {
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
     * A number no network has gives AD_UNKOWN.
     */
    public static AdNetworkType getAdNetworkForValue(int value) {
        for (AdNetworkType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return AD_UNKOWN;
    }

    public DirichletSdk.NetworkType transferToPb() {
        DirichletSdk.NetworkType type = DirichletSdk.NetworkType.forNumber(value);
        return type == null ? DirichletSdk.NetworkType.AD_UNKOWN : type;
    }
}
