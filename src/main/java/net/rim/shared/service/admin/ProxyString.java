/*
 * Reads the result of a PAC script's FindProxyForURL.
 */
package net.rim.shared.service.admin;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

import net.rim.utility.ProxyUtil;

public class ProxyString {
    /**
     * Turns a PAC result such as "PROXY host:port; SOCKS host:port; DIRECT" into proxies in the
     * same order: DIRECT is Proxy.NO_PROXY, PROXY an HTTP proxy and SOCKS a SOCKS proxy.
     * Entries of any other kind are skipped.
     */
    public static List<Proxy> parse(String pacResult) {
        List<Proxy> proxies = new ArrayList<Proxy>();
        String[] entries = pacResult.split(";");
        for (int i = 0; i < entries.length; i++) {
            String[] entry = entries[i].trim().split("\\s+");
            if (entry[0].equalsIgnoreCase("DIRECT")) {
                proxies.add(Proxy.NO_PROXY);
            } else if (entry.length == 2 && entry[0].equalsIgnoreCase("PROXY")) {
                proxies.add(new Proxy(Proxy.Type.HTTP, ProxyUtil.toAddress(entry[1])));
            } else if (entry.length == 2 && entry[0].equalsIgnoreCase("SOCKS")) {
                proxies.add(new Proxy(Proxy.Type.SOCKS, ProxyUtil.toAddress(entry[1])));
            }
        }
        return proxies;
    }
}
