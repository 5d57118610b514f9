package com.dravovik.crashkit.crashreport.common.utils;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * The HTTP proxy the system properties name.
 */
public class HttpProxyUtil {

    /**
     * A proxy from "http.proxyHost" and "http.proxyPort", or null when either is unset or the
     * port is not a number.
     */
    public static Proxy getHttpProxy() {
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        if (Utils.isEmpty(host) || Utils.isEmpty(port)) {
            return null;
        }
        try {
            // A port of " 8080 " is trimmed to 8080. A port outside 0..65535 throws and yields
            // null. The InetSocketAddress constructor tries to resolve the host name.
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.parseInt(port.trim())));
        } catch (Throwable e) {
            ELog.error(e);
            return null;
        }
    }
}
