/*
 * The dynamic parameters of a request. available is false only for EMPTY, the "no parameters"
 * value; values is unmodifiable.
 */
package com.tapsdk.tapad;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RequestParams {
    public static final RequestParams EMPTY = new RequestParams(Collections.<String, String>emptyMap(), false);

    public final Map<String, String> values;
    public final boolean available;

    public RequestParams(Map<String, String> values) {
        this(values == null ? Collections.<String, String>emptyMap() : values, true);
    }

    private RequestParams(Map<String, String> values, boolean available) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        this.available = available;
    }
}
