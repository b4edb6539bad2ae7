package com.tapsdk.tapad.internal.runtime;

/**
 * Sink for the string events a module emits for one instance handle.
 */
public interface EventCallback {
    void onEvent(String type, String payloadJson);
}
