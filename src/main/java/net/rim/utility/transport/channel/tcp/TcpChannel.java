/*
 * Manages one outbound TCP connection through a MINA IoConnector and reports its life cycle to a
 * ChannelCallback through SessionHandler. Callers must set a callback and a connector, and
 * normally a host and port, before connect. Connect targets the host itself, or, when device TLS
 * is proxied, a proxy chosen from a PAC script or the configured list. It then connects either
 * asynchronously through ConnectListener or by joining the future. Messages sent before the
 * session connects are queued until flushPending. Attempts that fail with a SocketException are
 * retried up to maxRetries, and state shared with MINA threads is guarded by this object's lock.
 */
package net.rim.utility.transport.channel.tcp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import net.rim.application.ipproxyservice.RimPublicProperties;
import net.rim.shared.SharedLogger;
import net.rim.shared.service.admin.ProxyString;
import net.rim.utility.ProxyUtil;
import net.rim.utility.logging.attribute.PaneLogAttribute;
import net.rim.utility.transport.channel.TransportChannel;
import net.rim.web.autoproxy.AutoProxy;
import net.rim.web.httpproxy.ProxyServer;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoConnector;
import org.apache.mina.common.IoConnectorConfig;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoSession;

/**
 * Implements the <code>Channel</code> interface to provide a wrapper over Apache MINA sockets.
 *
 */
public class TcpChannel implements Channel, TransportChannel {
    /**
     * Assigned by SessionHandler.sessionCreated under this object's lock and cleared by
     * disconnect; connect does nothing while it is set.
     */
    protected IoSession session = null;
    protected String hostAddress = null;
    protected int portNumber;
    /**
     * Idle timeout in milliseconds; it is applied after connect only when greater than zero.
     */
    protected long timeOut = 0;
    protected boolean connected = false;
    /**
     * Set by disconnect and never cleared by the code here; SessionHandler closes any session that
     * arrives for a closed channel.
     */
    protected boolean closed = false;
    /**
     * Outstanding counted suspends; resumeReads restarts reading only when this is zero.
     */
    protected int suspendCount = 0;
    protected boolean readSuspended = false;
    protected ChannelCallback callback;
    protected IoConnector connector;
    /**
     * flushPending sets this to null after it empties a non-empty queue, so from then on send
     * discards messages that arrive while the session is not connected.
     */
    protected List pendingMessages;
    /**
     * Passed to the connector's default configuration on every connect; it comes from properties
     * and defaults to 3.
     */
    protected int connectTimeout;
    /**
     * True hands completion to ConnectListener; false makes connect join the future and its
     * retries before it returns.
     */
    protected boolean async = true;             // default, will connect and return from 'connect'.
    /**
     * Set when the PAC result is a direct connection; sessionOpened then skips the proxy CONNECT.
     */
    boolean direct = false;
    boolean proxyForTls = false;                // Proxy HTTPS traffic for the device

    /**
     * Fixed once by the static initializer and shared by all channels.
     */
    private static boolean pacConfigured = false;

    private List proxyList;
    private ProxyServer proxyServer = null;
    private String proxyConfig = null;

    /**
     * Passed to the proxy CONNECT message.
     */
    String deviceId = null;

    /**
     * Target of the latest connect as host:port, used in ConnectListener's failure message.
     */
    String connectTarget = "";

    /* Retry variables */
    protected int maxRetries;
    /**
     * Counts retries over the channel's whole life and is reset only in the constructor, so with
     * maxRetries 3 a later connect on the same channel gets only the retries that are left.
     */
    protected int retryCount;

    static {
        // Set up autoproxy once, when the class is loaded
        String pacUrl = RimPublicProperties.getInstance().getProperty("application.handler.tcp.connection.pacUrl");
        // Without a PAC URL, proxied connects fall back to the proxy list in
        // application.handler.tcp.connection.proxy.
        if (pacUrl != null){
            AutoProxy.setAutoConfigURL(pacUrl);
            pacConfigured = true;
        }
    }
    /**
     * Default constructor.
     */
    public TcpChannel() {
        pendingMessages = new ArrayList();

        final RimPublicProperties rpp = RimPublicProperties.getInstance();
        // obtain the default connection timeout value from the properties
        connectTimeout = rpp.getIntProperty("application.handler.defaulthandler.channel.connection.timeout", 3);

        proxyConfig = rpp.getProperty("application.handler.tcp.connection.proxy");
        boolean useDirectOnFailure = rpp.getBooleanProperty("application.handler.http.proxyUseDirectIfFailed", true);
        // Device TLS is only proxied when falling back to a direct connection is disabled
        proxyForTls = (rpp.getBooleanProperty("application.handler.tcp.proxyUseForDeviceTLS", false) && !useDirectOnFailure);
        // set the number of retries up-front
        maxRetries = rpp.getIntProperty("handler.tcp.connection.retry", 3);
        // initialise the retrycount
        retryCount = 0;
    }

    //    TransportChannel methods
    @Override
    public String getType() {
        return "tcpchannel";
    }

    @Override
    public boolean isConnectionOriented() {
        return true;
    }

    //    Channel methods
    @Override
    public synchronized void send(Object o) {
        // Writes go straight to a connected session; otherwise the message waits in
        // pendingMessages, or is dropped once that list is null.
        if (session != null && session.isConnected()) {
            session.write(o);
        } else {
            if (pendingMessages != null) {
                pendingMessages.add(o);
            }
        }
    }

    @Override
    public void appendLogAttributes(PaneLogAttribute attr) {
        attr.setAttribute("PROTOCOL", getType());
        attr.setAttribute("PARAMETERS", "[" + getHostAddress() + ':' + getPortNumber() + "]");
    }

    @Override
    public void handleMessage(Object o) {
        return;
    }

    @Override
    public void connect() throws IOException {

        try {
            // Assign a default start time
            long startTime = Calendar.getInstance().getTimeInMillis();
            // A session already exists, so this call leaves the channel unchanged.
            if (session == null) {
                if (callback == null) {
                    throw new IOException(
                            "Must register a channel callback before calling connect() on a TCPChannel!");
                }
                if (connector == null) {
                    throw new IOException("Must register an ioConnector before calling connect() on a TCPChannel!");
                }
                // set the connect timeout on the configuration
                IoConnectorConfig config = (IoConnectorConfig)connector.getDefaultConfig();
                config.setConnectTimeout(connectTimeout);
                // declare variables for host and port details for the connector
                String host = null;
                int port = 0;
                // Defaults to the real target; it is replaced by the proxy's host:port once a
                // proxy has been resolved.
                connectTarget = "" + hostAddress + ":" + portNumber;

                if (proxyForTls == false) {
                    host = hostAddress;
                    port = portNumber;
                } else {
                    if (pacConfigured){
                        // Use PAC File-based proxies
                        List proxies = new ArrayList();
                        List pacProxies = null;

                        try {
                            // A failed PAC lookup is swallowed, leaving pacProxies null and host unset.
                            pacProxies = ProxyString.parse(AutoProxy.findProxyForUrl("https://" + hostAddress));
                        } catch (Exception e) {
                        }
                        if (pacProxies != null) {
                            for (Iterator it = pacProxies.iterator(); it.hasNext();) {
                                Proxy next = (Proxy) it.next();
                                // DIRECT entries become NO_PROXY so that the identity test below
                                // can detect them.
                                if (next.type() == Proxy.Type.DIRECT) {
                                    proxies.add(Proxy.NO_PROXY);
                                } else {
                                    proxies.add(new ProxyServer(next.type(), next.address()));
                                }
                            }
                            // check the first entry, if it's NO_PROXY then the only resolved proxy is direct connection.
                            if ( proxies.get(0) == Proxy.NO_PROXY){
                               // connect directly to the host
                               host = hostAddress;
                               port = portNumber;
                               setDirect (true);
                            } else {
                                String proxy = ((Proxy) proxies.get(0)).address().toString();
                                // The host is the text before the first "/" of the part before the
                                // first ":", and the port is the text after that ":"; for a proxy
                                // whose string is name/addr:port this gives name and port.
                                host = proxy.split(":")[0].split("/")[0];
                                port = Integer.parseInt(proxy.split(":")[1]);
                            }
                        }
                    } else {
                        // Parse configured proxy from properties
                        proxyList = ProxyUtil.parseProxies(proxyConfig);
                        proxyServer = ProxyUtil.selectProxy(proxyList);
                        host = proxyServer.getHostname();
                        port = proxyServer.getPort();
                    }

                    // If neither branch set a host, nothing is logged and connectTarget still names the
                    // original target.
                    if (host != null && port != 0) {
                        connectTarget = "" + host + ":" + port;
                        SharedLogger.log(4, "Connecting to Proxy, " + connectTarget);
                    }
                }

                // A null host (failed PAC lookup) makes this constructor throw, and the Throwable
                // handler below disconnects and rethrows it as an IOException.
                SocketAddress remoteAddress = new InetSocketAddress(host, port);
                // A fresh SessionHandler for each connect carries this attempt's startTime, so its
                // log lines report elapsed milliseconds.
                IoHandler handler = new SessionHandler(this, callback, startTime);

                // Establish a connection to the socket
                ConnectFuture f = connector.connect(remoteAddress, handler);

                if (!async) {
                    // this call would block until connect occurs.
                    f.join();
                    if (!f.isConnected()) {
                        // perform 2nd attempt if needed
                        if (retryConnect(f, remoteAddress, handler) == null) {
                            callback.exception(this, new IOException("Could not connect to " + host + ":" + port));
                            this.disconnect();
                        } else {
                            if (timeOut > 0) {
                                applyIdleTimeout(IdleType.BOTH_IDLE, timeOut);
                            }
                        }
                    } else {
                        if (timeOut > 0) {
                            applyIdleTimeout(IdleType.BOTH_IDLE, timeOut);
                        }
                    }
                } else {
                    // this call doesn't block.
                    f.addListener(new ConnectListener(this, remoteAddress, handler));
                }
            }
        } catch (IOException e) {
            // On any failure the channel is disconnected and logged. IOExceptions are rethrown as
            // they are, and anything else is wrapped in an IOException.
            disconnect();
            SharedLogger.log(1, e.getMessage());
            throw e;
        } catch (Throwable e) {
            disconnect();
            SharedLogger.log(1, e.getMessage() != null ? e.getMessage() : ".");
            throw new IOException(e.toString());
        }
    }

    /**
     * Flush any messages that were sent prior to the session being opened.
     */
    @Override
    public synchronized void flushPending() {
        // Messages are written only if the session is connected, otherwise they are lost. The list
        // is cleared and set to null either way, so send discards any later message that arrives
        // while the channel is unconnected.
        if (!pendingMessages.isEmpty()) {
            for (Iterator i = pendingMessages.iterator(); i.hasNext();) {
                Object o = i.next();
                if (session != null && session.isConnected()) {
                    session.write(o);
                }
            }
            pendingMessages.clear();
            pendingMessages = null;
        }
    }

    /**
     * Disconnect the TCPChannel after a success or failed connection attempt.
     */
    @Override
    public synchronized void disconnect() {
        // Repeat calls leave the channel closed and unconnected with a null session; each call
        // still logs.
        if (session != null) {
            session.close();
            session = null;
        }
        setConnected(false);
        setClosed(true);
        SharedLogger.log(4, SharedLogger.getResource("CHANNEL_CLOSED"));
    }

    /**
     * Get a reference to the Channel's underlying IoSession
     *
     * @return the underlying IoSession
     */
    @Override
    public synchronized IoSession getSession() {
        return session;
    }

    /**
     * Stream access is not supported by this channel.
     *
     * @return always <code>null</code>
     */
    public DataInputStream getInputStream() {
        return null;
    }

    /**
     * Stream access is not supported by this channel.
     *
     * @return always <code>null</code>
     */
    public DataOutputStream getOutputStream() {
        return null;
    }

    /**
     * Get the connection status of the TCP Channel
     *
     * @return true if connected, false otherwise
     */
    @Override
    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Checks whether or not the channel is closed.
     *
     * @return true if closed
     */
    public synchronized boolean isClosed() {
        return closed;
    }

    //TransportChannel methods
    /**
     * Get the address as a String (IP or host name)
     *
     * @return the IP or host name as a String
     */
    @Override
    public String getHostAddress() {
        return hostAddress;
    }

    /**
     * Get the port number
     *
     * @return the port number
     */
    @Override
    public int getPortNumber() {
        return portNumber;
    }

    /**
     * Set the IP address or host name of the server to connect to
     *
     * @param address the IP address or host name as a String
     */
    @Override
    public void setHostAddress(String address) {
        this.hostAddress = address;
    }

    /**
     * Sets the port number to connect through
     *
     * @param port the port number
     */
    @Override
    public void setPortNumber(int port) {
        this.portNumber = port;
    }

    /**
     * Get the idle time out value in milliseconds.
     *
     * @return timeOut value
     */
    @Override
    public long getTimeOut() {
        return this.timeOut;
    }

    /**
     * Set the idle time out value in milliseconds.
     *
     * @param timeOut value
     */
    @Override
    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
        // Takes effect at once only when a session exists; otherwise connect or ConnectListener
        // applies timeOut after connecting, if it is positive.
        applyIdleTimeout(IdleType.BOTH_IDLE, this.timeOut);
    }

    //    protected convenience methods
    protected synchronized void setConnected(boolean connected) {
        this.connected = connected;
    }

    protected synchronized void setClosed(boolean closed) {
        this.closed = closed;
    }

    /**
     * Set the async boolean determining if a connection will return immediately, or block.
     * 
     * @param async
     */
    public void setAsync(boolean async) {
        this.async = async;
    }

    /**
     * Set the registered callbacks on this channel.
     */
    @Override
    public void setCallback(ChannelCallback callback) {
        this.callback = callback;
    }

    /**
     * Set the connector
     */
    @Override
    public void setConnector(IoConnector connector) {
        this.connector = connector;
    }

    /**
     * Method to suspend the reading of the channel
     * @param counted : boolean counted
     */
    @Override
    public synchronized void suspendReads(boolean counted) {
        if (session != null) {
            SharedLogger.log(100, "TCPChannel - suspending reads");
            session.suspendRead();
            readSuspended = true;
            if (counted) {
                ++suspendCount;
            }
        }
    }

    /**
     * Method to resume the reading of the channel
     * @param counted : boolean counted
     */
    @Override
    public synchronized void resumeReads(boolean counted) {
        if (session != null) {
            // Example: two counted suspends then one counted resume leave the count at 1 and reads
            // paused; a second counted resume brings it to 0 and restarts reads. An uncounted
            // resume restarts reads only when the count is already 0.
            if (counted && suspendCount > 0) {
                --suspendCount;
            }
            if (suspendCount == 0) {
                SharedLogger.log(100, "TCPChannel - resuming reads");
                session.resumeRead();
                readSuspended = false;
            }
        }
    }

    /**
     * Method to check if the reading of the channel has been suspended
     * @return <code>true</code> if read is supended; else <code>false</code>
     */
    @Override
    public synchronized boolean isReadSuspended() {
        return this.readSuspended;
    }

    final synchronized void applyIdleTimeout(IdleType type, long waitTime) {
        if (session != null) {
            if (IdleType.READ_IDLE.equals(type)) {
                // The cast applies to waitTime before the integer division, so 2500 ms gives 2
                // seconds and anything below 1000 gives 0.
                session.setIdleTime(IdleStatus.READER_IDLE, (int) waitTime / 1000);
            } else if (IdleType.WRITE_IDLE.equals(type)) {
                session.setIdleTime(IdleStatus.WRITER_IDLE, (int) waitTime / 1000);
            } else if (IdleType.BOTH_IDLE.equals(type)) {
                session.setIdleTime(IdleStatus.BOTH_IDLE, (int) waitTime / 1000);
            }
        }
    }

    public boolean isDirect() {
        return this.direct;
    }

    public void setDirect(boolean direct) {
        this.direct = direct;
    }

    public boolean isProxyForTls() {
        return proxyForTls;
    }

    public void setProxyForTls(boolean proxyForTls) {
        this.proxyForTls = proxyForTls;
    }

    public String getDeviceIdentificationString() {
        return deviceId;
    }

    public void setDeviceIdentificationString(String deviceId) {
        this.deviceId = deviceId;
    }

    final ConnectFuture retryConnect(ConnectFuture future, SocketAddress remoteAddress, IoHandler handler) {

        Throwable cause = null;
        try {
            // On a failed connect future getSession throws; the cause of that exception decides
            // below whether to retry.
            future.getSession();

        } catch (Exception e) {
            cause = e.getCause();
            SharedLogger.log(
                4,
                "Exception occured while getting connection session. Exception message: "
                    + e.getMessage());
        }

        try {
            // firstly check if we should retry the connection
            // was it a socket exception
            // have we exceeded our max number of retries...
            // if any of the above return null, as this means we can't retry
            ConnectFuture f = null;
            // The cause must be exactly SocketException, because getClass().equals does not match
            // subclasses, so other socket failure types are not retried.
            if ((maxRetries > 0) && (cause != null)
                    && (cause.getClass().equals(SocketException.class))
                    && (retryCount < maxRetries)) {

                // need to retry the connection
                SharedLogger.log(4, "Retrying connection request. Retry counter:"
                        + retryCount + ". address:"
                        + ((InetSocketAddress) remoteAddress).getHostName() + ":"
                        + ((InetSocketAddress) remoteAddress).getPort());
                // send the connection request
                f = connector.connect(remoteAddress, handler);
                // Incremented for every attempt, so the recursion below and the chain in
                // ConnectListener both stop at maxRetries.
                retryCount++;
                // in synchronous mode, wait for the retry to complete here
                if (!async) {
                    // this call would block until connect occurs.
                    f.join();
                    // if we didn't connect, then check the future again
                    // and pass it back to the caller. It's recursive, and stops
                    // once the maximum number of retries is reached
                    if (!f.isConnected()) {
                        // The failed retry is checked in the same way, which recurses until a
                        // connect succeeds or the retries run out.
                        return retryConnect(f, remoteAddress, handler);
                    }
                }
                // In async mode the returned future may still be pending; ConnectListener adds
                // itself to it.
                return f;
            } else {
                return null;
            }

        } catch (Exception e1) {
            SharedLogger.log(4,
                "An exception occured during connection retry process. Exception message: "
                    + e1.getMessage());
            // Any error during retrying ends it, and the caller treats null as a final failure.
            return null;
        }
    }
}
