/*
 * Callback for shake triggers, carrying the detector's type code and measured value.
 */
package com.tapsdk.tapad.group.config.shake;

public interface ShakeDetectorListener {
    void onShakeTrigger(int type, Object value);
}
