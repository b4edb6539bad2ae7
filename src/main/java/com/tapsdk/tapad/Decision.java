/*
 * One experiment decision: the experiment (key) and the variant the device or request was put in
 * (vid).
 */
package com.tapsdk.tapad;

public final class Decision {
    public final String key;
    public final String vid;

    public Decision(String key, String vid) {
        this.key = key;
        this.vid = vid;
    }
}
