/*
 * Marks an ad that owns a presentation surface registered with the wasm runtime.
 */
package com.tapsdk.tapad;

public interface AdSurfaceListener {
}
