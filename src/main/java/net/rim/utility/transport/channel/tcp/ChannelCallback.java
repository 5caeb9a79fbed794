/*
 * Receives the life cycle events and the traffic of a Channel.
 */
package net.rim.utility.transport.channel.tcp;

import java.io.IOException;

public interface ChannelCallback {
    public void receive(Channel channel, Object o) throws IOException;

    public void sent(Channel channel, Object o);

    public void connected(Channel channel);

    public void opened(Channel channel);

    public void closed(Channel channel);

    public void exception(Channel channel, Throwable t) throws IOException;

    public void idle(Channel channel, IdleType type);
}
