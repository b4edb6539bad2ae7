/*
 * The SDK's server addresses. They are settings: CONFIG_HOST and EVENT_HOST name the system
 * properties (tapad.config.host, tapad.event.host) that hold the base URLs of the config and event
 * servers, and joinPath reads them at each call, so a changed setting applies to the next request.
 */
package com.tapsdk.tapad;

public class UrlConfig {
    public static final String CONFIG_HOST = "tapad.config.host";
    public static final String EVENT_HOST = "tapad.event.host";

    /**
     * host is a base URL or the name of the setting that holds one; e.g. "http://a:1/" and
     * "/x/y" give "http://a:1/x/y".
     */
    public static String joinPath(String host, String path) {
        String base = host.contains("://") ? host : System.getProperty(host, "");
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return path.startsWith("/") ? base + path : base + "/" + path;
    }
}
