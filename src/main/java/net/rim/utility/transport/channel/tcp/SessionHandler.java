/*
 * Turns MINA session events for one TcpChannel into ChannelCallback calls and keeps the channel's
 * session, connected and closed state in step. sessionCreated stores the session and reports
 * connected unless the channel is already closed. sessionOpened marks the channel connected and
 * logs the time elapsed since connect began. It then either writes a proxy CONNECT request or
 * reports opened. Close and exception events notify the callback first and then disconnect;
 * received messages, sent messages and idle statuses pass straight through.
 */
package net.rim.utility.transport.channel.tcp;

import java.util.Calendar;

import net.rim.shared.SharedLogger;
import net.rim.utility.ProxyUtil;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

class SessionHandler extends IoHandlerAdapter {
    /**
     * Milliseconds at the start of connect; the open and exception log lines show the time elapsed
     * since then.
     */
    final long startTime;
    final TcpChannel channel;
    ChannelCallback callback;

    SessionHandler(TcpChannel channel, ChannelCallback callback, long startTime) {
        this.channel = channel;
        this.startTime = startTime;
        this.callback = callback;
    }

    @Override
    public void sessionCreated(IoSession session) throws Exception {
        // Protecting the assignment to the session and testing for state to ensure that interleaved threads 
        // see the correct state.
        synchronized (channel) {
            channel.session = session;
            if (!channel.isClosed()) {
                // The channel is only marked as connected once the session has been opened.
                callback.connected(channel);
            } else {
                // The channel was disconnected while the connect was pending, for example after a
                // failed attempt, so the new session is closed instead of being reported.
                channel.disconnect();
            }
        }
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
        channel.setConnected(true);

        long sessionOpenTime = Calendar.getInstance().getTimeInMillis();
        SharedLogger.log(4,
            SharedLogger.getResource("CHANNEL_OPENED") + "; address:"
                + channel.getHostAddress() + ":" + channel.getPortNumber() + "; time:"
                + (sessionOpenTime - startTime) + " ms");

        // On the proxied TLS path callback.opened is not called here, so a callback that flushes
        // pending messages on opened (as PipeHandler does) does not flush at this point.
        if ( channel.proxyForTls && !channel.direct ){
            // Write Proxy CONNECT to channel
            writeProxyMessage(session);
        } else {
            // regular case
            callback.opened(channel);
        }
    }
    @Override
    public void sessionClosed(IoSession session) throws Exception {
        callback.closed(channel);
        // The callback runs before disconnect nulls channel.session, so it still sees the session.
        channel.disconnect();
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        long exceptionTime = Calendar.getInstance().getTimeInMillis();
        SharedLogger.log(4,
            "Channel exception:" + cause.getClass().getName() + " message=" + cause.getMessage()
                + "; address:" + channel.getHostAddress() + ":" + channel.getPortNumber()
                + ":" + (exceptionTime - startTime) + " ms");
        SharedLogger.logStackTraceOfThrowable(cause);
        SharedLogger.log(1,
                cause.getClass().getName() + " message="
                        + cause.getMessage());
        callback.exception(channel, cause);
        channel.disconnect();
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        callback.receive(channel, message);
    }

    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
        callback.sent(channel, message);
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        // A null status is ignored, and a status other than these three is not forwarded.
        if (status == null) {
            return;
        }
        if (status.equals(IdleStatus.READER_IDLE)) {
            callback.idle(channel, IdleType.READ_IDLE);
        } else if (status.equals(IdleStatus.WRITER_IDLE)) {
            callback.idle(channel, IdleType.WRITE_IDLE);
        } else if (status.equals(IdleStatus.BOTH_IDLE)) {
            callback.idle(channel, IdleType.BOTH_IDLE);
        }
    }

    /**
     * Get and write the Proxy CONNECT message to the channel.
     * 
     * @param session - IoSession to write to
     */
    public void writeProxyMessage(IoSession session) {
        SharedLogger.log(4, "Writing Proxy Message to Channel...");
        // The CONNECT request names the device's real target host and port, not the proxy that the
        // socket is connected to.
        String proxyMessage = ProxyUtil.getProxyConnectMessage(channel.hostAddress, channel.portNumber, channel.deviceId);
        SharedLogger.log(100, proxyMessage);
        // getBytes uses the platform default charset; the session only carries MINA ByteBuffers.
        session.write(ByteBuffer.wrap(proxyMessage.getBytes()));
        SharedLogger.log(4, "Proxy Message sent to Channel");
    }
}
