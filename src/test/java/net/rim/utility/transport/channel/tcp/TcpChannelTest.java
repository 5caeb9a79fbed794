/*
 * Drives TcpChannel against plain ServerSocket peers on localhost, reading what the peer gets and
 * what the Recorder callback sees. The exchange cases queue a line before connect and check that
 * it arrives. They then write a reply back through the pipe and disconnect, checking the close
 * callback and that the pipe is closed. Proxy cases read the CONNECT request the channel sends to
 * a fake proxy, picked by an injected proxy list or by a PAC script written to disk; a DIRECT
 * answer connects straight to the host. Further cases cover a refused connection reaching the
 * exception callback, and read-suspension nesting followed by an idle callback.
 */
package net.rim.utility.transport.channel.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.junit.After;
import org.junit.Test;

/**
 * Connects TcpChannel over a real SocketConnector to peers on localhost. The test settings point
 * the PAC URL at target/proxy.pac, which the PAC tests write before connecting.
 */
public class TcpChannelTest {
    /**
     * Every ServerSocket opened via server() is kept here so closeServers can close it even when a
     * test fails midway.
     */
    private final List<ServerSocket> servers = new ArrayList<ServerSocket>();

    /** A PipeHandler that also records what reached it. */
    static class Recorder extends PipeHandler {
        /**
         * One-shot latches: each opens on the first matching callback, and tests await them with a
         * timeout instead of polling.
         */
        final CountDownLatch closed = new CountDownLatch(1);
        final CountDownLatch failed = new CountDownLatch(1);
        final CountDownLatch wentIdle = new CountDownLatch(1);
        /**
         * Written by the callback and read by the test after the matching latch opens.
         */
        volatile Throwable exception;
        volatile IdleType idleType;

        Recorder(PipedInputStream pis) {
            super(pis);
        }

        @Override
        public void closed(Channel channel) {
            // super runs first, so whatever PipeHandler does is finished before the latch lets the
            // test go on.
            super.closed(channel);
            closed.countDown();
        }

        @Override
        public void exception(Channel channel, Throwable t) {
            super.exception(channel, t);
            exception = t;
            failed.countDown();
        }

        @Override
        public void idle(Channel channel, IdleType type) {
            super.idle(channel, type);
            idleType = type;
            wentIdle.countDown();
        }
    }

    @After
    public void closeServers() throws IOException {
        for (ServerSocket server : servers) {
            server.close();
        }
    }

    private ServerSocket server() throws IOException {
        // Port 0 takes any free port; tests read it back with getLocalPort.
        ServerSocket server = new ServerSocket(0);
        servers.add(server);
        return server;
    }

    private static TcpChannel channel(Recorder recorder, String host, int port) {
        TcpChannel channel = new TcpChannel();
        // Each channel gets its own SocketConnector, so tests share no connector.
        channel.setConnector(new SocketConnector());
        channel.setCallback(recorder);
        channel.setHostAddress(host);
        channel.setPortNumber(port);
        return channel;
    }

    private static String readLine(Socket peer) throws IOException {
        // A five-second timeout turns a missing line into a SocketTimeoutException instead of a
        // hang.
        peer.setSoTimeout(5000);
        return new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.US_ASCII)).readLine();
    }

    /**
     * PipedInputStream.read may return fewer bytes than asked, so this loops until length bytes
     * have been read.
     */
    private static byte[] readPipe(PipedInputStream pis, int length) throws IOException {
        byte[] b = new byte[length];
        for (int n = 0; n < length;) {
            n += pis.read(b, n, length - n);
        }
        return b;
    }

    private void exchange(boolean async) throws Exception {
        ServerSocket peer = server();
        PipedInputStream pis = new PipedInputStream();
        Recorder recorder = new Recorder(pis);
        TcpChannel channel = channel(recorder, "localhost", peer.getLocalPort());
        // The same flow runs in both modes, so sync and async must each flush the queued send and
        // deliver the reply.
        channel.setAsync(async);
        // Queued before the session opens; PipeHandler.opened flushes it.
        channel.send(ByteBuffer.wrap("ping\n".getBytes(StandardCharsets.US_ASCII)));
        channel.connect();
        try (Socket s = peer.accept()) {
            assertEquals("ping", readLine(s));
            s.getOutputStream().write("pong".getBytes(StandardCharsets.US_ASCII));
            // The peer's reply reaches the test through the pipe that the Recorder's PipeHandler
            // feeds.
            assertEquals("pong", new String(readPipe(pis, 4), StandardCharsets.US_ASCII));
            assertTrue(channel.isConnected());

            channel.disconnect();
            assertTrue(recorder.closed.await(5, TimeUnit.SECONDS));
            assertTrue(channel.isClosed());
            // A read that throws shows the handler closed the pipe once the channel closed.
            try {
                pis.read();
                fail("pipe still open");
            } catch (IOException expected) {
            }
        }
    }

    @Test(timeout = 20000)
    public void directConnectSendsAndReceivesSynchronously() throws Exception {
        exchange(false);
    }

    @Test(timeout = 20000)
    public void directConnectSendsAndReceivesAsynchronously() throws Exception {
        exchange(true);
    }

    /**
     * Expected request head as the proxy sees it, lines joined by \n, without the blank line. It
     * is a CONNECT to the target host and port, with a Host header and the id from
     * setDeviceIdentificationString.
     */
    private static final String CONNECT_REQUEST = "CONNECT device-target.test:443 HTTP/1.1\n"
        + "Host: device-target.test:443\nx-rim-deviceid: 2100000a\n";

    /**
     * The target host need not resolve, since the channel should reach it only through the proxy.
     */
    private static TcpChannel proxiedTlsChannel() {
        TcpChannel channel = channel(new Recorder(new PipedInputStream()), "device-target.test", 443);
        channel.setProxyForTls(true);
        channel.setDeviceIdentificationString("2100000a");
        return channel;
    }

    /** Connects the channel and returns the request the proxy got, up to its blank line. */
    private static String proxyRequest(ServerSocket proxy, TcpChannel channel) throws Exception {
        channel.connect();
        try (Socket s = proxy.accept()) {
            s.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            StringBuilder request = new StringBuilder();
            // Reads until the empty line that ends the request head, or end of stream. The channel
            // disconnects right after, so the proxy never answers.
            for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
                request.append(line).append('\n');
            }
            channel.disconnect();
            return request.toString();
        }
    }

    private static void setPac(boolean configured) throws Exception {
        // pacConfigured is static (set with a null receiver), so this affects every TcpChannel;
        // callers must restore it, as the proxy-list test does in finally.
        Field pac = TcpChannel.class.getDeclaredField("pacConfigured");
        pac.setAccessible(true);
        pac.setBoolean(null, configured);
    }

    private static void writePac(String result) throws IOException {
        // Overwrites the file the test settings point the PAC URL at with a FindProxyForURL that
        // returns result for every URL.
        Files.write(Paths.get("target/proxy.pac"),
            ("function FindProxyForURL(url, host) { return '" + result + "'; }").getBytes(StandardCharsets.US_ASCII));
    }

    @Test(timeout = 20000)
    public void proxiedTlsSendsConnectToConfiguredProxy() throws Exception {
        ServerSocket proxy = server();
        TcpChannel channel = proxiedTlsChannel();
        // The proxy list is read from the settings in the constructor, before this port exists.
        Field config = TcpChannel.class.getDeclaredField("proxyConfig");
        config.setAccessible(true);
        // Two entries; the CONNECT arriving at the localhost port shows the first listed proxy is
        // used.
        config.set(channel, "localhost:" + proxy.getLocalPort() + ", unused.test:8080");
        // The test settings configure a PAC URL; this case takes the proxy list instead.
        setPac(false);
        try {
            assertEquals(CONNECT_REQUEST, proxyRequest(proxy, channel));
        } finally {
            // Restores the static flag so later tests still go through the PAC script.
            setPac(true);
        }
    }

    @Test(timeout = 20000)
    public void proxiedTlsTakesProxyFromPacScript() throws Exception {
        ServerSocket proxy = server();
        // PROXY first, DIRECT as fallback; the CONNECT reaching this port shows the first PAC
        // entry is taken.
        writePac("PROXY localhost:" + proxy.getLocalPort() + "; DIRECT");
        assertEquals(CONNECT_REQUEST, proxyRequest(proxy, proxiedTlsChannel()));
    }

    @Test(timeout = 20000)
    public void pacScriptAnsweringDirectConnectsStraightToHost() throws Exception {
        ServerSocket host = server();
        // With DIRECT, the TLS-proxy setting connects straight to the host, so the queued line
        // arrives unwrapped and isDirect is true.
        writePac("DIRECT");
        TcpChannel channel = channel(new Recorder(new PipedInputStream()), "localhost", host.getLocalPort());
        channel.setProxyForTls(true);
        channel.send(ByteBuffer.wrap("hello\n".getBytes(StandardCharsets.US_ASCII)));
        channel.connect();
        try (Socket s = host.accept()) {
            assertEquals("hello", readLine(s));
        }
        assertTrue(channel.isDirect());
        channel.disconnect();
    }

    @Test(timeout = 20000)
    public void failedConnectReachesCallbackAndClosesChannel() throws Exception {
        // Opening and then closing a socket leaves a port with nothing listening, so the connect
        // is refused.
        ServerSocket gone = new ServerSocket(0);
        int port = gone.getLocalPort();
        gone.close();
        // In both modes connect must not throw; the failure has to arrive through the exception
        // callback.
        for (boolean async : new boolean[] { true, false }) {
            Recorder recorder = new Recorder(new PipedInputStream());
            TcpChannel channel = channel(recorder, "localhost", port);
            channel.setAsync(async);
            channel.connect();
            assertTrue(recorder.failed.await(10, TimeUnit.SECONDS));
            assertTrue(recorder.exception instanceof IOException);
            // The message must end with the target, such as localhost:54321 for port 54321.
            assertTrue(recorder.exception.getMessage(), recorder.exception.getMessage().endsWith("localhost:" + port));
            // ConnectListener disconnects after the callback returns.
            while (!channel.isClosed()) {
                Thread.sleep(10);
            }
            assertFalse(channel.isConnected());
        }
    }

    @Test(timeout = 20000)
    public void idleSessionReachesCallbackAndSuspendsNest() throws Exception {
        ServerSocket peer = server();
        PipedInputStream pis = new PipedInputStream();
        Recorder recorder = new Recorder(pis);
        TcpChannel channel = channel(recorder, "localhost", peer.getLocalPort());
        channel.setAsync(false);
        // A timeout of 1000 lets the idle callback fire well within the ten-second await below.
        channel.setTimeOut(1000);
        channel.connect();
        try (Socket s = peer.accept()) {
            // Suspension nests: two suspends need two resumeReads(true), while resumeReads(false)
            // leaves reads suspended.
            channel.suspendReads(true);
            channel.suspendReads(true);
            channel.resumeReads(true);
            assertTrue(channel.isReadSuspended());
            channel.resumeReads(false);
            assertTrue(channel.isReadSuspended());
            channel.resumeReads(true);
            assertFalse(channel.isReadSuspended());

            assertTrue(recorder.wentIdle.await(10, TimeUnit.SECONDS));
            // Nothing is sent or read, so both directions go idle; afterwards the pipe is expected
            // to be closed.
            assertEquals(IdleType.BOTH_IDLE, recorder.idleType);
            try {
                pis.read();
                fail("pipe still open");
            } catch (IOException expected) {
            }
            channel.disconnect();
        }
    }
}
