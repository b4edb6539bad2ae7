/*
 * User agents per base URL; an unknown URL gets the platform's HTTP agent ("" when it has none).
 */
package com.tapsdk.tapad;

import java.util.concurrent.ConcurrentHashMap;

public final class UserAgentCache {
    private final ConcurrentHashMap<String, String> agents = new ConcurrentHashMap<>();

    public static final class Holder {
        public static final UserAgentCache INSTANCE = new UserAgentCache();
    }

    public String get(String baseUrl) {
        if (baseUrl == null) {
            return "";
        }
        String agent = agents.get(baseUrl);
        if (agent == null) {
            agent = System.getProperty("http.agent", "");
            agents.put(baseUrl, agent);
        }
        return agent;
    }

    /** True for the SDK's own API host. */
    public static boolean isSdkUrl(String url) {
        return !ApiEndpoints.baseUrl.isEmpty() && url.startsWith(ApiEndpoints.baseUrl);
    }
}
