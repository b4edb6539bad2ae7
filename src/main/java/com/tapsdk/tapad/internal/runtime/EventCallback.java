/*
 * Receives the string events a module emits for one instance handle.
 */
package com.tapsdk.tapad.internal.runtime;

public interface EventCallback {
    void onEvent(String type, String payloadJson);
}
