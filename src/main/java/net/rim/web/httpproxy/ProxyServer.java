/*
 * A proxy to connect through, with its host name and port at hand.
 */
package net.rim.web.httpproxy;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;

public class ProxyServer extends Proxy {
    public ProxyServer(Proxy.Type type, SocketAddress address) {
        super(type, address);
    }

    public String getHostname() {
        return ((InetSocketAddress) address()).getHostString();
    }

    public int getPort() {
        return ((InetSocketAddress) address()).getPort();
    }
}
