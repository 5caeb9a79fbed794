/*
 * Helpers for connecting through an HTTP proxy configured as a list of host:port entries.
 */
package net.rim.utility;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

import net.rim.web.httpproxy.ProxyServer;

public class ProxyUtil {
    /**
     * @param proxyConfig comma-separated host:port entries
     * @return the HTTP proxies in the order they are configured
     */
    public static List<ProxyServer> parseProxies(String proxyConfig) {
        List<ProxyServer> proxies = new ArrayList<ProxyServer>();
        String[] entries = proxyConfig.split(",");
        for (int i = 0; i < entries.length; i++) {
            proxies.add(new ProxyServer(Proxy.Type.HTTP, toAddress(entries[i].trim())));
        }
        return proxies;
    }

    /**
     * @return the unresolved address of a host:port entry
     */
    public static InetSocketAddress toAddress(String hostPort) {
        int colon = hostPort.lastIndexOf(':');
        return InetSocketAddress.createUnresolved(hostPort.substring(0, colon),
            Integer.parseInt(hostPort.substring(colon + 1)));
    }

    public static ProxyServer selectProxy(List<ProxyServer> proxies) {
        return proxies.get(0);
    }

    /**
     * @return the HTTP/1.1 CONNECT request for host:port, ending with its blank line
     */
    public static String getProxyConnectMessage(String host, int port, String deviceId) {
        String target = host + ":" + port;
        StringBuilder sb = new StringBuilder();
        sb.append("CONNECT ").append(target).append(" HTTP/1.1\r\n");
        sb.append("Host: ").append(target).append("\r\n");
        if (deviceId != null) {
            sb.append("x-rim-deviceid: ").append(deviceId).append("\r\n");
        }
        sb.append("\r\n");
        return sb.toString();
    }
}
