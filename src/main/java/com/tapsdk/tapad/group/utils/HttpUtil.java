/*
 * URL helpers for the SDK's requests.
 */
package com.tapsdk.tapad.group.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtil {

    /**
     * Appends params as a URL-encoded query; an empty map returns url unchanged.
     */
    public static String buildUrl(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        // An existing query is extended with '&', otherwise '?' starts one; for example "a?x=1"
        // with {y: "b c"} gives "a?x=1&y=b+c".
        StringBuilder sb = new StringBuilder(url).append(url.contains("?") ? '&' : '?');
        boolean first = true;
        try {
            // Pairs appear in the map's iteration order, and first keeps '&' out of the first
            // pair.
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (!first) {
                    sb.append('&');
                }
                first = false;
                // A null value is written as an empty value, so {k: null} gives "k=".
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required of every Java platform.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
