/*
 * Base URL of the TapADN API, from the host property tapad.api.base ("" when unset).
 */
package com.tapsdk.tapad;

public final class ApiEndpoints {
    public static final String baseUrl = System.getProperty("tapad.api.base", "");

    private ApiEndpoints() {
    }
}
