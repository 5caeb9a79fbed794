/*
 * Contract for a message channel over a MINA session: callers set a callback and connector, send
 * objects, and can pause and resume reading and set an idle timeout.
 */
package net.rim.utility.transport.channel.tcp;

import java.io.IOException;

import org.apache.mina.common.IoConnector;
import org.apache.mina.common.IoSession;

public interface Channel {
    public abstract void send(Object msg);

    public abstract boolean isConnected();

    public abstract boolean isReadSuspended();

    public abstract void disconnect() throws IOException;

    public void setCallback(ChannelCallback callback);

    /**
     * In TcpChannel, counted suspends nest, and reads restart only after each one has been matched
     * by a counted resume.
     */
    public void suspendReads(boolean counted);

    public void resumeReads(boolean counted);

    public void flushPending();

    public IoSession getSession();

    public void setConnector(IoConnector connector);

    public void setTimeOut(long timeOut);
}
